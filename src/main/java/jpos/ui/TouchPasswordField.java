/*
 * A password field for touch screens that takes its font from a FontSize, pins its height to
 * INPUT_HEIGHT and can fix its width. While the field is empty it draws a hint by painting a
 * private TouchTextField over itself. That hint field is created in init and is only ever painted
 * here, never added as a child component.
 */
package jpos.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPasswordField;

public class TouchPasswordField extends JPasswordField {

	/**
	 * -1 means no fixed width, so the size getters keep the width the superclass computes.
	 */
	private int fieldWidth = -1;
	private TouchTextField.FontSize fontSize = TouchTextField.FontSize.NORMAL;
	private TouchTextField hintField;

	public TouchPasswordField() {
		this(null, TouchTextField.FontSize.NORMAL);
	}

	public TouchPasswordField(TouchTextField.FontSize fontSize) {
		this(null, fontSize);
	}

	public TouchPasswordField(String text, TouchTextField.FontSize fontSize) {
		super(text);
		this.fontSize = fontSize;
		init();
	}

	private void init() {
		if (fontSize == TouchTextField.FontSize.NORMAL) {
			setFont(Fonts.PlainText);
		} else {
			setFont(Fonts.H2);
		}
		hintField = new TouchTextField(fontSize);
	}

	/**
	 * Height is always INPUT_HEIGHT, and width is replaced only when fieldWidth is 0 or more. The
	 * minimum and maximum getters use the same rule, so layouts cannot stretch the field
	 * vertically.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (getFieldWidth() > -1) {
			d.width = getFieldWidth();
		}
		d.height = getFieldHeight();
		return d;
	}

	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		if (getFieldWidth() > -1) {
			d.width = getFieldWidth();
		}
		d.height = getFieldHeight();
		return d;
	}

	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		if (getFieldWidth() > -1) {
			d.width = getFieldWidth();
		}
		d.height = getFieldHeight();
		return d;
	}

	public int getFieldHeight() {
		return UIConstants.INPUT_HEIGHT;
	}

	public int getFieldWidth() {
		return fieldWidth;
	}

	public void setFieldWidth(int fieldWidth) {
		this.fieldWidth = fieldWidth;
	}

	public void setHint(String hint) {
		hintField.setHint(hint);
	}

	// Paints the hint text of a transparent text field while no password is entered
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getPassword().length == 0) {
			// The hint field has no parent to size it, so it copies this field's bounds before
			// painting into the same Graphics.
			hintField.setBounds(getBounds());
			hintField.setOpaque(false);
			hintField.paint(g);
		}
	}
}
