/*
 * A text field for touch screens whose font follows a FontSize, whose height is pinned to
 * INPUT_HEIGHT and whose width can be fixed. A hint is shown by installing a HintTextFieldUI, and
 * getText hides that hint from callers. setVisible also fires a "visible" property change.
 */
package jpos.ui;

import java.awt.Dimension;

import javax.swing.JTextField;

public class TouchTextField extends JTextField {

	/**
	 * NORMAL selects the plain text font, and any other value, such as LARGE, selects H2.
	 */
	public static enum FontSize {
		NORMAL, LARGE
	}

	private String hint;
	/**
	 * -1 leaves the width the superclass computes.
	 */
	private int fieldWidth = -1;
	private FontSize fontSize = FontSize.NORMAL;

	public TouchTextField() {
		this((String) null);
	}

	public TouchTextField(FontSize fontSize) {
		this(null, fontSize);
	}

	public TouchTextField(String text) {
		this(text, FontSize.NORMAL);
	}

	public TouchTextField(String text, FontSize fontSize) {
		super(text);
		this.fontSize = fontSize;
		init();
	}

	private void init() {
		if (fontSize == FontSize.NORMAL) {
			setFont(Fonts.PlainText);
		} else {
			setFont(Fonts.H2);
		}
	}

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
	
	/**
	 * The hint is stored so getText can recognise it. The UI is replaced on every call.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		setUI(new HintTextFieldUI(hint, false));
	}
	
	// The hint text is not part of the value
	public String getText() {
		// Text equal to the hint reads as empty, so a field holding "Search" with hint "Search"
		// returns "". Text typed to match the hint exactly also reads as empty. With a null hint,
		// all text is returned as typed.
		String typed = super.getText();
		return typed.equals(hint) ? "" : typed;
	}

	public void setVisible(boolean visible) {
		// The old value is read before the change so listeners get a real old/new pair. No event
		// is sent when the two are equal.
		boolean oldVisible = isVisible();
		super.setVisible(visible);
		firePropertyChange("visible", oldVisible, visible);
	}
}
