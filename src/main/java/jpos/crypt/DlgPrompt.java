/*
 * Shows a message with one input line, plain or masked, and OK plus optional Cancel and Ignore
 * buttons, then records what was typed. Construction builds the whole layout through jbInit, and
 * the caller then shows the dialog and reads getUserAccepted and getUserInput afterwards. Only an
 * OK press with non-empty text sets those results. Cancel and Ignore close the dialog without
 * them, and Ignore can also run listeners added through addIgnoreAction.
 */
package jpos.crypt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.ui.DialogButton;
import jpos.ui.TouchPasswordField;
import jpos.ui.TouchTextArea;
import jpos.ui.TouchTextField;

public class DlgPrompt extends PosDialog {

	/**
	 * Chooses which buttons appear: OK is always shown, Cancel for both other values, and Ignore
	 * only for OK_CANCEL_IGNORE.
	 */
	public enum Buttons {
		OK, OK_CANCEL, OK_CANCEL_IGNORE
	}
	
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private GridBagLayout gridBagLayoutButtons = new GridBagLayout();
	private JPanel panel = new JPanel();
	private JPanel panelButtons = new JPanel();

	// prompt
	private TouchTextArea jTextArea = new TouchTextArea();
	
	// input
	private JTextField inputField;
	private String message;
	
	// Ok/Cancel
	private DialogButton bOk = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private DialogButton bIgnore = new DialogButton("");
	private boolean canCancel;
	private boolean canIgnore;
	/**
	 * Set only by okDialog, so any other way of closing leaves this false and userInput empty.
	 */
	private boolean userAccepted;
	private String userInput;
	
	/**
	 * Creates dialog with empty input
	 */
	public DlgPrompt(PosFrame frame, JDialog dlgParent, String title, String messageParm, Buttons buttons, boolean hideInput) {
		super(frame, dlgParent, title, true);
		message = messageParm;
		canCancel = buttons != DlgPrompt.Buttons.OK;
		canIgnore = buttons == DlgPrompt.Buttons.OK_CANCEL_IGNORE;
		userAccepted = false;
		userInput = "";
		// Any exception from building the layout is logged and swallowed, so the dialog is still
		// created, possibly missing some of its parts.
		try {
			jbInit(hideInput);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}
	
	public DlgPrompt(PosFrame frame, String title, String messageParm, Buttons buttons, boolean hideInput) {
		super(frame, title, true);
		message = messageParm;
		canCancel = buttons != DlgPrompt.Buttons.OK;
		canIgnore = buttons == DlgPrompt.Buttons.OK_CANCEL_IGNORE;
		userAccepted = false;
		userInput = "";
		try {
			jbInit(hideInput);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	public boolean getUserAccepted() {
		return userAccepted;
	}
	
	public String getUserInput() {
		return userInput;
	}
	
	/**
	 * These listeners run alongside the handler that closes the dialog, and they fire on Ignore
	 * presses only, not on Cancel.
	 */
	public void addIgnoreAction(ActionListener listener) {
		bIgnore.addActionListener(listener);
	}
	
	private void jbInit(boolean hideInput) throws Exception {
		panel.setLayout(gridBagLayout);
		panelButtons.setLayout(gridBagLayoutButtons);

		bOk.setText(SP.getRS("OK"));
		bOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		bCancel.setText(SP.getRS("Cancel"));
		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});
		bIgnore.setText(SP.getRS("Ignore"));
		bIgnore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ignore closes exactly like Cancel, so callers can tell the two apart only
				// through listeners from addIgnoreAction.
				cancelDialog();
			}
		});
		
		// Prompt Text Area
		jTextArea.setEditable(false);
		jTextArea.setFocusable(false);
		jTextArea.setBackground(UIManager.getColor("Panel.background"));
		jTextArea.setText(message);
		
		// Password Field
		inputField = hideInput ? new TouchPasswordField() : new TouchTextField();
		
		getContentPane().add(panel);
		// The prompt gets all extra vertical space (weighty 1.0), the input stretches only
		// horizontally, and the buttons stay at their natural size.
		panel.add(jTextArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 1, 1));
		panel.add(inputField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 1, 1));
		panel.add(panelButtons, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));
		panelButtons.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
		// Next free grid column in the button row; with OK_CANCEL_IGNORE the buttons land in
		// columns 0, 1 and 2.
		int buttonCount = 1;
		if (canCancel) {
			panelButtons.add(bCancel, new GridBagConstraints(buttonCount, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
			buttonCount++;
		}
		if (canIgnore) {
			panelButtons.add(bIgnore, new GridBagConstraints(buttonCount, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
			buttonCount++;
		}
		
		// our custom focus order...
		this.setFocusCycleRoot(true);
		// Only the input field is handed to the traversal policy, and the buttons are not in its
		// list.
		Vector<Component> v = new Vector<Component>();
		v.add(inputField);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);
		
		// pack sizes the dialog from getPreferredSize, so the 300-pixel minimum width is applied
		// before the window is centred.
		pack();
		PosUtils.centreWindow(this);
		setResizable(false);
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();

		// Only ever widens: a preferred width of 250 becomes 300, while 420 is kept, and the
		// height is never changed.
		if (d.width < 300)
			d.width = 300;
		return d;
	}
	
	@Override
	public void cancelDialog() {
		// With Buttons.OK, cancel requests are ignored, so a valid OK is the only way to close the
		// dialog.
		if (canCancel)
			dispose();
	}
	
	@Override
	public void okDialog() {
		// Empty text shows a warning and keeps the dialog open with nothing recorded.
		if (StringUtils.isNullOrEmpty(inputField.getText())) {
			DlgMessage.showMessage(this, SP.getRS("Input_Field_Empty"));
			return;
		}
		userInput = inputField.getText();
		userAccepted = true;
		dispose();
	}
	
	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
