package jpos.voucher;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

// ---------------------------------------------------------
// This form is called when a voucher needs to be scanned
// ---------------------------------------------------------
public class DlgVoucherIssue extends PosDialog {

	private LabelSubHeading lTitle = new LabelSubHeading();
	private JPanel panelMain = new JPanel();
	private TouchTextField dfVoucherNumber = new TouchTextField();
	private DialogButton bOk = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private BaseAdapter adapter;
	/**
	 * Stays false unless the adapter accepts a number, and cancelling sets it back to false.
	 */
	private boolean _result = false;

	/**
	 * Errors while building the layout are logged rather than thrown, so the caller always gets a
	 * dialog back. The adapter supplies the title text, so it is stored before the layout is
	 * built.
	 */
	public DlgVoucherIssue(PosFrame frParent, String title, BaseAdapter adapter) {
		super(frParent, title, true);

		this.adapter = adapter;

		try {
			jbInit();
			pack();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	// ================================================
	// Initialise this dialog
	// ================================================
	private void jbInit() throws Exception {
		// --- First we add the main panel to this dialog ---
		panelMain.setLayout(gridBagLayout1);

		// --- Setup a title ---
		lTitle.setText(adapter.getDisplayText(BaseAdapter.DisplayText.ScanDialogTitle));

		// --- Setup the voucher number field ---
		dfVoucherNumber.setText("");
		dfVoucherNumber.setFieldWidth(100);
		dfVoucherNumber.setHorizontalAlignment(SwingConstants.RIGHT);
		dfVoucherNumber.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			// Submits a card swipe automatically: the field starts with ';' or '%' and the '?' end
			// sentinel is typed. The '?' has not yet been inserted when this runs. That is why one
			// character after the start sentinel is enough, and why okDialog is deferred until the
			// key has been handled.
			@Override
			public void keyTyped(KeyEvent e) {
				// --- If we detect a scanner then automatically process it ---
				if (e.getKeyChar() == '?' && dfVoucherNumber.getText().length() > 1 && (dfVoucherNumber.getText().substring(0, 1).equals(";") || dfVoucherNumber.getText().substring(0, 1).equals("%")))
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							okDialog();
						}
					});
			}
		});

		// --- Setup the buttons ---
		bOk.setText(StoreParams.res.getString("OK"));
		bOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});

		// --- Add components to the form ---
		getContentPane().add(panelMain);

		panelMain.add(lTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 20), 0, 0));
		// The internal x padding of 100 widens the field beyond its preferred width.
		panelMain.add(dfVoucherNumber, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));
		panelMain.add(bOk, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
		panelMain.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));

		// --- Setup the Focus Traversal ---
		setFocusCycleRoot(true);
		// The number field is the only component handed to the traversal policy.
		Vector<Component> v = new Vector<>();
		v.add(dfVoucherNumber);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);

		// --- Now pack and position the dialog ---
		pack();
		PosUtils.centreWindow(this);
	}

	// ================================================
	// OK Button is Pressed
	// ================================================
	@Override
	public void okDialog() {

		// --- Clean the voucher number that was entered ---
		dfVoucherNumber.setText(VoucherUtils.cleanVoucherNumber(dfVoucherNumber.getText()));

		// --- Call the relevant adapter to process the number ---
		if (adapter.processNumber(dfVoucherNumber.getText())) {
			_result = true;
			// Hiding the modal dialog returns control to the caller, which then reads GetResult.
			setVisible(false);
		} else {
			// --- Invalid number so allow user to try again ---
			dfVoucherNumber.requestFocus();
			// The selection runs after the focus request has been handled, so the rejected number
			// is highlighted and the next entry or swipe replaces it.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dfVoucherNumber.selectAll();
				}
			});
		}

	}

	// ================================================
	// Return True if the user selected OK
	// ================================================
	public boolean GetResult() {
		return _result;
	}

	// ================================================
	// Cancel Button is Pressed
	// ================================================
	@Override
	public void cancelDialog() {
		// Cleared so that a dialog shown again does not report an earlier OK.
		_result = false;
		setVisible(false);
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
