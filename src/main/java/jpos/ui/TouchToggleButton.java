/*
 * A fixed-size toggle button for touch screens that shows a checked or unchecked icon matching its
 * selected state. setSelected updates the icon at once. Action and item events update it later on
 * the event queue, and only while the button is visible. A flag stops these events from queueing a
 * second icon update while one is still pending.
 */
package jpos.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import jpos.SP;

public class TouchToggleButton extends JToggleButton {

	/**
	 * Both icons are loaded once, when the class is first used, from the image path held in
	 * SP.sParams.
	 */
	private static ImageIcon ICON_CHECKED = new ImageIcon(SP.sParams.imagepath + "tick32x32.png");
	private static ImageIcon ICON_UNCHECKED = new ImageIcon(SP.sParams.imagepath + "unchecked.png");

	private static final int WIDTH = 160;

	private boolean isPerformingAction = false;

	public TouchToggleButton() {
		init();
	}

	private void init() {
		setMaximumSize(new Dimension(WIDTH, UIConstants.BUTTON_HEIGHT));
		setMinimumSize(new Dimension(WIDTH, UIConstants.BUTTON_HEIGHT));
		setPreferredSize(new Dimension(WIDTH, UIConstants.BUTTON_HEIGHT));
		setFont(Fonts.PlainText);

		// The border depends on whether the look and feel's button border text contains "XP" after
		// its first character.
		if (UIManager.getBorder("Button.border").toString().indexOf("XP") > 0) {
			setBorder(new EmptyBorder(2, 8, 2, 2));
		} else {
			setBorder(BorderFactory.createEtchedBorder());
		}

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag is cleared only inside the queued task, so events that arrive before
				// that task runs are dropped. The task reads the selection state as it is when the
				// task runs.
				if (!isPerformingAction) {
					if (isVisible()) {
						isPerformingAction = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								toggleIcon();
								isPerformingAction = false;
							}
						});
					}
				}
			}
		});
		addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (!isPerformingAction) {
					if (isVisible()) {
						isPerformingAction = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								toggleIcon();
								isPerformingAction = false;
							}
						});
					}
				}
			}
		});

		setHorizontalAlignment(SwingConstants.LEFT);
		setHorizontalTextPosition(SwingConstants.RIGHT);
		setIconTextGap(7);
		// This calls the overridden setSelected, so the unchecked icon is in place from the start.
		setSelected(false);
	}

	private void toggleIcon() {
		if (isSelected()) {
			setIcon(ICON_CHECKED);
		} else {
			setIcon(ICON_UNCHECKED);
		}
	}

	/**
	 * The icon is set directly rather than queued, so changes made in code show at once, even
	 * while the button is hidden.
	 */
	public void setSelected(boolean b) {
		super.setSelected(b);
		toggleIcon();
	};
}
