/*
 * Scroll pane whose viewport background both constructors set to white through jbInit.
 */
package jpos;

import java.awt.Component;

import javax.swing.JScrollPane;

import jpos.ui.Colours;

/**
* A JScrollPane with a white viewport background.
*/
public class PosScrollPane extends JScrollPane {

	public PosScrollPane() {
		jbInit();
	}


	public PosScrollPane(Component view) {
		super(view);
		jbInit();
	}

	private void jbInit() {
		getViewport().setBackground(Colours.WHITE);
	}
}
