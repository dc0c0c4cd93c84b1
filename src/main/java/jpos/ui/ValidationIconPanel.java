/*
 * Wraps an edit field in a panel with a fading icon label to its right that signals an error or a
 * warning, with the message as the label's tooltip. showError and showWarning swap in the matching
 * icon, store the message and fade the label in. clear fades it out and empties the message.
 */
package jpos.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jpos.FadeLabel;
import jpos.StringUtils;

public class ValidationIconPanel extends JPanel {

	private JComponent editField;
	private FadeLabel fadeLabel = new FadeLabel(800, 50);
	private ImageIcon currentIcon = null;
	private String message;

	private final ImageIcon errorIcon = new ImageIcon(getClass().getClassLoader().getResource("images/validation_problem.png"));
	private final ImageIcon warningIcon = new ImageIcon(getClass().getClassLoader().getResource("images/validation_question.png"));

	public ValidationIconPanel(JComponent editField) {
		super(new GridBagLayout());
		this.editField = editField;
		init();
	}

	private void init() {
		// The panel starts with the error icon, so the label has an icon before the first show
		// call.
		setIcon(errorIcon);
		// The field keeps its own size (fill NONE, weightx 0), while the label column takes all
		// extra width (weightx 1, fill BOTH) after a 3-pixel gap.
		add(editField, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(fadeLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 0, 0), 0, 0));
	}

	private void showIcon(String tooltip, ImageIcon icon) {
		setIcon(icon);
		message = tooltip;
		fadeLabel.setToolTipMessage(message);
		fadeLabel.fadeIn();
	}

	private void setIcon(ImageIcon icon) {
		// Icons are compared by reference, so the label is updated only when switching between the
		// two icons.
		if (currentIcon != icon) {
			fadeLabel.setIcon(icon);
			currentIcon = icon;
		}
	}

	public void showError() {
		showError("");
	}

	public void showError(String tooltip) {
		showIcon(tooltip, errorIcon);
	}

	public void showWarning() {
		showWarning("");
	}

	public void showWarning(String tooltip) {
		showIcon(tooltip, warningIcon);
	}

	public void clear() {
		// The icon stays set and only the fade and message change, so a later show call of the
		// same kind does not reload the icon.
		fadeLabel.fadeOut();
		message = "";
		fadeLabel.setToolTipMessage(message);
	}

	public FadeLabel getFadeLabel() {
		return fadeLabel;
	}

	public JComponent getEditField() {
		return editField;
	}

	public String getMessage() {
		// message stays null until the first show or clear call.
		return StringUtils.nullToEmpty(message);
	}
}
