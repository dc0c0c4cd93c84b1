/*
 * Shows a read-only summary of one voucher or gift card and lets the user push out its expiry
 * date. The constructor builds a fixed three-column grid of title and value labels plus an OK
 * button and an F5 change-date button. loadDetails must run before the dialog is used: it stores
 * the adapter, fills every label and decides whether the change-date button is hidden, enabled or
 * disabled. changeExpiryDate opens a calendar popup and saves a changed date to the database. It
 * then calls loadDetails again so the labels and the expired highlight match the stored date.
 */
package jpos.voucher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jpos.DlgMessage;
import jpos.PosDateField;
import jpos.PosDateFormatter;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Dialog to view the status and details of a gift card
 * 
 */
public class DlgStatusDetails extends PosDialog {

	private final JPanel contentPanel = new JPanel();
	/**
	 * Set only by loadDetails and read by changeExpiryDate, so the change-date action depends on
	 * loadDetails having run first.
	 */
	private BaseAdapter adapter = null;
	private PosFrame parent = null;
	/**
	 * Never added to the layout; it is used only for its calendar popup and its formatter when the
	 * expiry date is changed.
	 */
	private PosDateField dfExpiryDate = null;
	
	private LabelNormal lblExpiryTitle;
	private LabelNormal lblIssuedTitle;
	private LabelNormal lblIssuedDate;
	private LabelNormal lblIssuedStore;
	private LabelSubHeading lblHeading;
	private LabelNormal lblExpiryDate;
	private DialogButton btnChangeDate;
	private LabelNormal lblOriginalValueTitle;
	private LabelNormal lblOriginalValue;
	private LabelNormal lblRemainingValueTitle;
	private LabelNormal lblRemainingValue;
	private LabelNormal lblCardStatusTitle;
	private LabelNormal lblCardStatusValue;
	private LabelNormal lblLastUsedTitle;
	private LabelNormal lblLastUsedDate;
	private LabelNormal lblLastUsedStore;
	private DialogButton btnOk = new DialogButton("OK");

	/**
	 * Create the dialog.
	 */
	public DlgStatusDetails(PosFrame parent, String title, boolean modal) {
		super(parent, title, modal);
		
		this.parent = parent;
		this.dfExpiryDate = new PosDateField(parent);
		// The size given here is replaced by pack() at the end of the constructor, and the
		// position by centring, so these numbers only seed the window.
		setBounds(100, 100, 392, 300);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		// Three columns (two of 153 and one of 110 pixels) and nine rows (0 to 8); the trailing
		// MIN_VALUE weights are the usual GridBagLayout filler entries.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{153, 153, 110, 0};
		gbl_contentPanel.rowHeights = new int[]{14, 0, 0, 0, 0, 0, 0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		
		lblHeading = new LabelSubHeading("");
		GridBagConstraints gbc_lblHeading = new GridBagConstraints();
		gbc_lblHeading.gridwidth = 3;
		gbc_lblHeading.anchor = GridBagConstraints.WEST;
		gbc_lblHeading.insets = new Insets(5, 5, 20, 0);
		gbc_lblHeading.gridx = 0;
		gbc_lblHeading.gridy = 0;
		contentPanel.add(lblHeading, gbc_lblHeading);
		
		lblIssuedTitle = new LabelNormal(SP.getRS("Issued"));
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.WEST;
		gbc_label.insets = new Insets(5, 5, 0, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = 1;
		contentPanel.add(lblIssuedTitle, gbc_label);
		
		lblIssuedDate = new LabelNormal("");
		GridBagConstraints gbc_lblLabel = new GridBagConstraints();
		gbc_lblLabel.gridwidth = 2;
		gbc_lblLabel.anchor = GridBagConstraints.WEST;
		gbc_lblLabel.insets = new Insets(5, 0, 0, 5);
		gbc_lblLabel.gridx = 1;
		gbc_lblLabel.gridy = 1;
		contentPanel.add(lblIssuedDate, gbc_lblLabel);
		
		// Sits in row 2 under the issued date, spanning the same two columns, so the date and
		// store read as one two-line value.
		lblIssuedStore = new LabelNormal("");
		GridBagConstraints gbc_label1 = new GridBagConstraints();
		gbc_label1.gridwidth = 2;
		gbc_label1.insets = new Insets(0, 0, 5, 5);
		gbc_label1.anchor = GridBagConstraints.WEST;
		gbc_label1.gridx = 1;
		gbc_label1.gridy = 2;
		contentPanel.add(lblIssuedStore, gbc_label1);
		
		lblExpiryTitle = new LabelNormal(SP.getRS("Expires_2"));
		GridBagConstraints gbc_lblExpiryTitle = new GridBagConstraints();
		gbc_lblExpiryTitle.anchor = GridBagConstraints.WEST;
		gbc_lblExpiryTitle.insets = new Insets(5, 5, 5, 5);
		gbc_lblExpiryTitle.gridx = 0;
		gbc_lblExpiryTitle.gridy = 3;
		contentPanel.add(lblExpiryTitle, gbc_lblExpiryTitle);
		
		lblExpiryDate = new LabelNormal("");
		GridBagConstraints gbc_lblExpiryDate = new GridBagConstraints();
		gbc_lblExpiryDate.anchor = GridBagConstraints.WEST;
		gbc_lblExpiryDate.insets = new Insets(5, 0, 5, 5);
		gbc_lblExpiryDate.gridx = 1;
		gbc_lblExpiryDate.gridy = 3;
		contentPanel.add(lblExpiryDate, gbc_lblExpiryDate);
		
		btnChangeDate = new DialogButton("");
		btnChangeDate.setText(SP.getRS("F5_change_date"));
		GridBagConstraints gbc_btnChangeDate = new GridBagConstraints();
		gbc_btnChangeDate.insets = new Insets(0, 0, 5, 0);
		gbc_btnChangeDate.anchor = GridBagConstraints.EAST;
		gbc_btnChangeDate.gridx = 2;
		gbc_btnChangeDate.gridy = 3;
		contentPanel.add(btnChangeDate, gbc_btnChangeDate);
		// The same action is reached by F5 through myKeyPressed, which clicks this button only
		// when it is visible and enabled.
		btnChangeDate.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				changeExpiryDate();
				
			}
		});
		
		lblOriginalValueTitle = new LabelNormal(SP.getRS("Original_Value"));
		GridBagConstraints gbc_lblOriginalValueTitle = new GridBagConstraints();
		gbc_lblOriginalValueTitle.anchor = GridBagConstraints.WEST;
		gbc_lblOriginalValueTitle.insets = new Insets(5, 5, 5, 5);
		gbc_lblOriginalValueTitle.gridx = 0;
		gbc_lblOriginalValueTitle.gridy = 4;
		contentPanel.add(lblOriginalValueTitle, gbc_lblOriginalValueTitle);
		
		lblOriginalValue = new LabelNormal("");
		GridBagConstraints gbc_lblOriginalValue = new GridBagConstraints();
		gbc_lblOriginalValue.anchor = GridBagConstraints.WEST;
		gbc_lblOriginalValue.insets = new Insets(5, 0, 5, 5);
		gbc_lblOriginalValue.gridx = 1;
		gbc_lblOriginalValue.gridy = 4;
		contentPanel.add(lblOriginalValue, gbc_lblOriginalValue);
		
		lblRemainingValueTitle = new LabelNormal(SP.getRS("Remaining_Value"));
		GridBagConstraints gbc_lblRemainingValueTitle = new GridBagConstraints();
		gbc_lblRemainingValueTitle.anchor = GridBagConstraints.WEST;
		gbc_lblRemainingValueTitle.insets = new Insets(5, 5, 5, 5);
		gbc_lblRemainingValueTitle.gridx = 0;
		gbc_lblRemainingValueTitle.gridy = 5;
		contentPanel.add(lblRemainingValueTitle, gbc_lblRemainingValueTitle);
		
		lblRemainingValue = new LabelNormal("");
		GridBagConstraints gbc_lblRemainingValue = new GridBagConstraints();
		gbc_lblRemainingValue.anchor = GridBagConstraints.WEST;
		gbc_lblRemainingValue.insets = new Insets(5, 0, 5, 5);
		gbc_lblRemainingValue.gridx = 1;
		gbc_lblRemainingValue.gridy = 5;
		contentPanel.add(lblRemainingValue, gbc_lblRemainingValue);
		
		lblCardStatusTitle = new LabelNormal(SP.getRS("CardStatus_Value"));
		GridBagConstraints gbc_lblCardStatusTitle = new GridBagConstraints();
		gbc_lblCardStatusTitle.anchor = GridBagConstraints.WEST;
		gbc_lblCardStatusTitle.insets = new Insets(5, 5, 5, 5);
		gbc_lblCardStatusTitle.gridx = 0;
		gbc_lblCardStatusTitle.gridy = 6;
		contentPanel.add(lblCardStatusTitle, gbc_lblCardStatusTitle);
		
		lblCardStatusValue = new LabelNormal("");
		GridBagConstraints gbc_lblCardStatusValue = new GridBagConstraints();
		gbc_lblCardStatusValue.anchor = GridBagConstraints.WEST;
		gbc_lblCardStatusValue.insets = new Insets(5, 0, 5, 5);
		gbc_lblCardStatusValue.gridx = 1;
		gbc_lblCardStatusValue.gridy = 6;
		contentPanel.add(lblCardStatusValue, gbc_lblCardStatusValue);
		
		lblLastUsedTitle = new LabelNormal(SP.getRS("Last_Used"));
		GridBagConstraints gbc_lblLastUsedTitle = new GridBagConstraints();
		gbc_lblLastUsedTitle.anchor = GridBagConstraints.WEST;
		gbc_lblLastUsedTitle.insets = new Insets(5, 5, 0, 5);
		gbc_lblLastUsedTitle.gridx = 0;
		gbc_lblLastUsedTitle.gridy = 7;
		contentPanel.add(lblLastUsedTitle, gbc_lblLastUsedTitle);
		
		lblLastUsedDate = new LabelNormal("");
		GridBagConstraints gbc_lblLastUsedDate = new GridBagConstraints();
		gbc_lblLastUsedDate.gridwidth = 2;
		gbc_lblLastUsedDate.anchor = GridBagConstraints.WEST;
		gbc_lblLastUsedDate.insets = new Insets(5, 0, 0, 5);
		gbc_lblLastUsedDate.gridx = 1;
		gbc_lblLastUsedDate.gridy = 7;
		contentPanel.add(lblLastUsedDate, gbc_lblLastUsedDate);
		
		lblLastUsedStore = new LabelNormal("");
		GridBagConstraints gbc_lblLastUsedStore = new GridBagConstraints();
		gbc_lblLastUsedStore.gridwidth = 2;
		gbc_lblLastUsedStore.insets = new Insets(0, 0, 5, 5);
		gbc_lblLastUsedStore.anchor = GridBagConstraints.WEST;
		gbc_lblLastUsedStore.gridx = 1;
		gbc_lblLastUsedStore.gridy = 8;
		contentPanel.add(lblLastUsedStore, gbc_lblLastUsedStore);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				btnOk.setText(SP.getRS("OK"));
				btnOk.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) {
						dispose();
						
					}
				});
				buttonPane.add(btnOk);
				// Making OK the root pane default lets Enter close the dialog.
				getRootPane().setDefaultButton(btnOk);
			}
		}
		
		// Tab cycles only between OK and the change-date button; the labels take no focus.
		setFocusCycleRoot(true);
		Vector<Component> v = new Vector<Component>();
		v.add(btnOk);
		v.add(btnChangeDate);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
		
		pack();
		PosUtils.centreWindow(this);
	}

	/**
	 * Load the details of the voucher
	 * @param adapter the voucher adapter
	 */
	public void loadDetails(BaseAdapter adapter) {
		
		// Kept so a later expiry change can reach the same adapter, security level and display
		// texts.
		this.adapter = adapter;
		BaseVoucher voucher = (adapter instanceof VoucherAdapter) ? ((VoucherAdapter)adapter).getBaseVoucher() : adapter.getVoucher();
		// A voucher counts as gateway-controlled only when a VoucherAdapter has a non-null gateway
		// voucher; this flag hides both the change-date button and the original value.
		boolean isGatewayVoucher = adapter instanceof VoucherAdapter && ((VoucherAdapter)adapter).getGatewayVoucher() != null;

		// Only enable change date button if the gateway does not control this voucher, it is not
		// a promotional voucher and the user has the required security.
		if (isGatewayVoucher || (voucher instanceof Voucher && ((Voucher)voucher).getVoucherType().getIssueType() == VoucherType.IssueType.PROMO)) {
			btnChangeDate.setVisible(false);
		} else {
			btnChangeDate.setEnabled(parent.hasSecurity(adapter.getSecurity(), 2));
		}
		
		// Highlight expiry date if voucher has expired.
		java.sql.Date dToday = new java.sql.Date(new java.util.Date().getTime());
		PosDateFormatter.truncateTime(dToday);
		PosDateFormatter.truncateTime(voucher.getExpiryDate());
		if (voucher.getExpiryDate() != null && dToday.getTime() > voucher.getExpiryDate().getTime()) {
			lblExpiryTitle.setText(SP.getRS("Expired"));
			lblExpiryTitle.setForeground(Colours.RED);
			lblExpiryDate.setForeground(Colours.RED);
		} else {
			lblExpiryTitle.setText(SP.getRS("Expires_2"));
			lblExpiryTitle.setForeground(Colours.BLACK);
			lblExpiryDate.setForeground(Colours.BLACK);
		}

		// The card number heading text comes from the adapter, so each voucher kind formats its
		// own number.
		lblHeading.setText(adapter.getDisplayText(BaseAdapter.DisplayText.VoucherNumberDsiplay));

		// Issued details
		PosDateFormatter dateFormatter = null;
		if (voucher.getIssuedDate() != null) {
			dateFormatter = new PosDateFormatter(new Timestamp(voucher.getIssuedDate().getTime()), 
					3, 3, 2); 
		} else {
			dateFormatter = new PosDateFormatter(null, 
					3, 3, 2); 
		}
		// A null issued date produces an empty formatter string, which leaves the label blank.
		lblIssuedDate.setText(dateFormatter.toString().equals("") ? "" : dateFormatter.toString());
		lblIssuedStore.setText(voucher.getIssuedStore() == null ? "" : voucher.getIssuedStore());

		// Expiry Date
		if (voucher.getExpiryDate() != null) {
			dateFormatter = new PosDateFormatter(new Timestamp(voucher.getExpiryDate().getTime()), 
					3, 3, 0); 
		} else {
			dateFormatter = new PosDateFormatter(null, 
					3, 3, 0); 
		}
		// An empty formatted expiry date is shown as the "never expires" text instead of a blank.
		lblExpiryDate.setText(dateFormatter.toString().equals("") ? SP.getRS("expires_never") : dateFormatter.toString());

		// Amounts. The original value is hidden for gateway vouchers.
		if (isGatewayVoucher) {
			lblOriginalValue.setVisible(false);
			lblOriginalValueTitle.setVisible(false);
		} else {
			lblOriginalValue.setText(PosDouble.valueOf(voucher.getOriginalAmount()).toString());
		}
		lblRemainingValue.setText(PosDouble.valueOf(voucher.getAvailableAmount()).toString());

		// Last used details
		if (voucher.getLastUsedDate() != null) {
			dateFormatter = new PosDateFormatter(new Timestamp(voucher.getLastUsedDate().getTime()), 
					3, 3, 2); 
		} else {
			dateFormatter = new PosDateFormatter(null, 
					3, 3, 2); 
		}
		lblLastUsedDate.setText(dateFormatter.toString().equals("") ? "" : dateFormatter.toString());
		lblLastUsedStore.setText(voucher.getLastUsedStore() == null ? "" : voucher.getLastUsedStore());

		// Hide last used title if no last used details
		lblLastUsedTitle.setText(lblLastUsedStore.getText().equals("") && dateFormatter.toString().equals("") ? "" : adapter.getDisplayText(BaseAdapter.DisplayText.LastUsedTitle));

		// Card Status. Only shown for gateway vouchers that report a status.
		if (voucher.getClass() == GatewayVoucher.class && ((GatewayVoucher)voucher).getCardStatus() != null) {
			lblCardStatusValue.setText(((GatewayVoucher)voucher).getCardStatus());
		} else {
			lblCardStatusTitle.setText("");
		}

		// Repacks because hidden components and longer texts change the preferred size.
		pack();
	}
	
	
	/**
	 * Change the expiry date for a single voucher
	 */
	private void changeExpiryDate() {

		// The voucher is read fresh from the adapter on each click, so the checks below see its
		// current balance and posted flag.
		BaseVoucher voucher = adapter.getVoucher();
		
		// Check this voucher is available to be updated
		if (voucher.getAvailableAmount() <= 0) {
			DlgMessage.showMessage(parent, adapter.getDisplayText(BaseAdapter.DisplayText.RedeemedMsg), SP.getRS("Change_Expiry_Date"), -1, 0);
			return;
		}

		if (voucher.isPosted()) {
			DlgMessage.showMessage(parent, adapter.getDisplayText(BaseAdapter.DisplayText.WrittenOffMsg), SP.getRS("Change_Expiry_Date"), -1, 0);
			return;
		}

		// origTime is null when the voucher has no expiry date; the popup then starts on the
		// current date, and any date it returns counts as a change.
		Timestamp origTime = voucher.getExpiryDate() == null ? null : new Timestamp(voucher.getExpiryDate().getTime());
		Timestamp modifiedTime = voucher.getExpiryDate() == null ? new Timestamp(new java.util.Date().getTime()) : new Timestamp(voucher.getExpiryDate().getTime());

		// Show the calendar popup to pick the new expiry date.
		dfExpiryDate.setValue(modifiedTime);
		// The change is detected afterwards by comparing modifiedTime with origTime once the popup
		// returns.
		dfExpiryDate.actionSearch();

		// Clear time from each date to check if they are the same.					
		PosDateFormatter.truncateTime(origTime);
		PosDateFormatter.truncateTime(modifiedTime);
		if (modifiedTime != null) {
			try {
				// If the date has changed then update the card details.
				if (origTime == null || origTime.getTime() != modifiedTime.getTime()) {
					if (voucher.getExpiryDate() == null) {
						voucher.setExpiryDate(new java.sql.Date(modifiedTime.getTime()));
					} else {
						// The voucher's existing Date object is updated in place rather than
						// replaced, so anything else holding that object sees the new date.
						voucher.getExpiryDate().setTime(modifiedTime.getTime());
					}
					// Saves the new date for this voucher's id and records the current user's id
					// against the change.
					VoucherUtils.changeExpiryDate(SP.sParams.conn, voucher.getGvcnidx(), voucher.getExpiryDate(), parent.getUser().getMemidx());
					// Reload dialog to show changes.
					loadDetails(adapter);
					// The message shows the chosen date through the date field's own formatter, so
					// it matches how the popup displayed it.
					DlgMessage.showMessage(parent, MessageFormat.format(SP.getRS("Expiry_Date_Changed"), dfExpiryDate.getDateFormatter().toString()), 
								SP.getRS("Change_Expiry_Date"), JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Exception e) {
				// Any failure in saving, reloading or showing the message is only logged; the user
				// gets no error dialog.
				PosUtils.logError(e);
			}
		}
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		
		// Returning true marks F5 as handled; other keys return false and are left to the base
		// dialog.
		if (e.getKeyCode() == KeyEvent.VK_F5 && btnChangeDate.isVisible() && btnChangeDate.isEnabled()) {
			btnChangeDate.doClick();
			return true;
		}
		return false;
	}

	@Override
	public void okDialog() {
		// Both okDialog and cancelDialog click OK, which disposes the dialog, so there is no
		// separate cancel path.
		btnOk.doClick();
	}

	@Override
	public void cancelDialog() {
		btnOk.doClick();
}	
	
}
