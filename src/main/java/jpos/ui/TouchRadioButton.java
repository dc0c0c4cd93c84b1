/*
 * A radio button for touch screens with the plain text font and a 5-pixel left and right margin,
 * whose reported sizes are never narrower than 120 or lower than BUTTON_HEIGHT.
 */
package jpos.ui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JRadioButton;

public class TouchRadioButton extends JRadioButton {

	private static final int MIN_WIDTH = 120;
	private static final int HORIZONTAL_MARGIN = 5;
	
	public TouchRadioButton(String text) {
		super(text);
		init();
	}

	public TouchRadioButton(String msg, boolean selected) {
		super(msg, selected);
		init();
	}
	
	private void init() {
		setFont(Fonts.PlainText);
		setMargin(new Insets(0, HORIZONTAL_MARGIN, 0, HORIZONTAL_MARGIN));
	}

	/**
	 * The size getters only enlarge the superclass value. For example, a computed 80x25 becomes
	 * 120x40 with BUTTON_HEIGHT at 40, while 200x25 becomes 200x40.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width = Math.max(MIN_WIDTH, d.width);
		d.height = Math.max(UIConstants.BUTTON_HEIGHT, d.height);
		return d;
	}

	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		d.width = Math.max(MIN_WIDTH, d.width);
		d.height = Math.max(UIConstants.BUTTON_HEIGHT, d.height);
		return d;
	}

	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.width = Math.max(MIN_WIDTH, d.width);
		d.height = Math.max(UIConstants.BUTTON_HEIGHT, d.height);
		return d;
	}
}
