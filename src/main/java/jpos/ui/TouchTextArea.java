/*
 * A text area that differs from JTextArea only in using the shared plain text font.
 */
package jpos.ui;

import javax.swing.JTextArea;

public class TouchTextArea extends JTextArea {

	public TouchTextArea() {
		init();
	}
	
	private void init() {
		setFont(Fonts.PlainText);
	}
}
