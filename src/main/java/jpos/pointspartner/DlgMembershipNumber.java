/*
 * Shows a membership-number prompt with an optional list of partner names, and on OK passes the
 * typed number to the strategy. A document listener sets the button to "Skip" while the field is
 * empty and to "OK" otherwise. An empty field closes the dialog without calling the strategy. If
 * the strategy rejects the number, the error is shown on the parent frame, the field is cleared
 * and the dialog stays open. On success a confirmation is shown and the dialog hides.
 */
package jpos.pointspartner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.ui.DialogButton;
import jpos.ui.Fonts;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextArea;
import jpos.ui.TouchTextField;

public class DlgMembershipNumber extends PosDialog {

	public static final int DEFAULT_MAX_VISIBLE_LIST_LENGTH = 5;

	private static final String TEXT_OK = SP.getRS("ok");
	private static final String TEXT_SKIP = SP.getRS("Skip");

	/**
	 * May be null, in which case okDialog closes the dialog without checking anything.
	 */
	private IMembershipStrategy strategy;
	private String label;
	private String partnerList;

	protected static final int PAD0 = 0;
	protected static final int PAD1 = 5;
	protected static final int PAD2 = 10;
	protected static final int PAD3 = 20;

	/**
	 * Any exception thrown while building the layout is logged and not rethrown, so the caller
	 * still gets a dialog object, possibly only partly laid out.
	 */
	public DlgMembershipNumber(PosFrame frame, String title, String label, IMembershipStrategy strategy, String partnerList) {
		super(frame, title, true);
		this.strategy = strategy;
		this.label = label;
		this.partnerList = partnerList;
		try {
			jbInit();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * These initializers run after the super constructor call and before the constructor body, so
	 * jbInit can already use every component here.
	 */
	private JPanel panel = new JPanel();
	private LabelSubHeading lMembershipPrompt = new LabelSubHeading();
	private TouchTextField tfMembershipNum = new TouchTextField();
	private TouchTextArea taPrograms = new TouchTextArea();
	/**
	 * The button starts with no text; setButtonText gives it its first label.
	 */
	private DialogButton bOk = new DialogButton("", this);

	private void jbInit() throws Exception {
		panel.setLayout(new GridBagLayout());

		lMembershipPrompt.setText(label);

		tfMembershipNum.setHorizontalAlignment(JTextField.LEFT);
		tfMembershipNum.setFieldWidth(300);
		tfMembershipNum.setHint(SP.getRS("points_partner_prompt_hint"));

		getContentPane().add(panel, BorderLayout.CENTER);
		// Each insert, remove or attribute change in the field updates the button label, so it
		// always matches the current text.
		tfMembershipNum.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				setButtonText();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setButtonText();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				setButtonText();
			}
		});

		// The read-only, non-focusable list is only shown, never typed into.
		taPrograms.setEditable(false);
		taPrograms.setFocusable(false);
		taPrograms.setFont(Fonts.SmallPlainText);
		taPrograms.setBackground(UIManager.getColor("Panel.background"));
		taPrograms.setLineWrap(true);
		taPrograms.setWrapStyleWord(true);
		taPrograms.setText(partnerList);

		// The document listener fires only on edits, so this first call sets the label for the
		// empty field; without it the button would stay blank.
		setButtonText();

		bOk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});

		panel.add(lMembershipPrompt, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(PAD2, PAD3, PAD1, PAD3), 0, 0));
		panel.add(tfMembershipNum, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(PAD1, PAD3, PAD1, PAD3), 0, 0));
		// The list row is added only when partner names were given, and its weights of 1.0 let it
		// take any spare space.
		if (!StringUtils.isNullOrEmpty(partnerList)) {
			panel.add(taPrograms, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(PAD0, PAD3, PAD1, PAD3), 0, 0));
		}
		panel.add(bOk, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(PAD1, PAD3, PAD2, PAD3), 0, 0));

		setFocusCycleRoot(true);

		// The traversal policy lists only the number field, so focus cycling stays on it.
		Vector<Component> v = new Vector<Component>();
		v.add(tfMembershipNum);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
		pack();
		if (!StringUtils.isNullOrEmpty(partnerList)) {
			pack();
		}
		PosUtils.centreWindow(this);
	}

	/**
	 * For example, typing "1" shows OK, and deleting it shows Skip again.
	 */
	private void setButtonText() {
		if (tfMembershipNum.getText().isEmpty()) {
			bOk.setText(TEXT_SKIP);
		} else {
			bOk.setText(TEXT_OK);
		}
	}

	@Override
	public void cancelDialog() {
		// Cancelling only hides the dialog; the caller disposes of it.
		setVisible(false);
	}

	@Override
	public void okDialog() {
		if (strategy != null) {
			String membershipNum = tfMembershipNum.getText();
			// An empty number counts as a skip, and the strategy is not called.
			if (membershipNum != null && membershipNum.length() > 0) {
				StringBuilder message = new StringBuilder();
				// A null partner lets the strategy choose the partner itself, from its single
				// partner or from the number's prefix.
				boolean success = strategy.setMembership(null, membershipNum, message);
				// On failure the message holds the error text. Clearing the field also sets the
				// button back to Skip through the listener, and the dialog stays open for another
				// try.
				if (!success) {
					frParent.paHead.showErrorMessage(message.toString());
					tfMembershipNum.setText("");
					return;
				}
				frParent.paHead.showSuccessMessage(message.toString());
			}
		}
		setVisible(false);
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
	
}
