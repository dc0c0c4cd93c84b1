package jpos;

import java.awt.event.KeyEvent;

public class FrStkEnquiry extends PosFrame {

	protected enum StockType {
		NONE, SOH, IN_TRANSIT, LAYBY, RESERVED, INCOMING_ORDERS, PURCH_ORDERS, TRANS_PENDING, CUST_ORDERS, CUST_ORDERS_PACKED
	};

	/**
	 * All false until processLogin runs, so a form with no login offers no secured stock types.
	 */
	private boolean hasSockAdjustmentSecurity = false;
	private boolean hasPurcOrdersSecurity = false;
	private boolean hasTransPendingSecurity = false;

	public FrStkEnquiry(PosMenuController pmenu, StoreParams psParams) {
		super(pmenu, null, 4, 11119L, psParams, StoreParams.res.getString("Stock_Enquiry"));

		paBody = new PaStkEnquiry(this);
		contentPane.add(paBody, "Center");

		paFoot = new PaStkEnquiryFoot(sParams);
		contentPane.add(paFoot, "South");

		noteTypes.clear(); // No details on this form.
		menuFunc.remove(menuNotes); // Notes not available.

		setFocus();
	}

	// ** Discern actual type of stock request **/

	public StockType getEffectiveStockType(StockType stockType) {

		// **
		// * Purchase Orders and Trans. Pending on the same menu button.
		// * Which type will be interrogated depends on available menu buttons &
		// security.
		// **

		if (stockType == StockType.INCOMING_ORDERS) { // If need either one or
														// the other, resolve
														// to one!

			if (hasPurcOrdersSecurity && !hasTransPendingSecurity) // Has
																	// Purchase
																	// Orders,
																	// but not
																	// Trans.
																	// Pending?
				return StockType.PURCH_ORDERS; // Then check Purchase Orders
												// only.
			else if (hasTransPendingSecurity && !hasPurcOrdersSecurity)
				return StockType.TRANS_PENDING; // (Vice-versa).
		}

		// When both flags are set, or neither, INCOMING_ORDERS comes back unchanged, so callers
		// must still handle it as a combined type.
		return stockType;
	}

	/** Overrides in PosFrame **/

	public boolean validateTrans() {

		// The enquiry never validates or completes a transaction.
		return false;
	}

	public boolean completeTrans(boolean pcomplete) {

		return false;
	}

	protected void setTransType() {

	}

	public void setFocus() {

		((PaStkEnquiry) paBody).tfBarcode.requestFocus();
	}

	public void delLines() {

	}

	/**
	 * Returns true only when a key was mapped to a button. Alt+F4 is left unhandled on purpose so
	 * it falls through. The guarded keys check isEnabled so a shortcut cannot reach a button the
	 * login has disabled.
	 */
	public boolean keyPressed(KeyEvent e) {

		// **
		// public keyPressed
		// -----------------
		// * Fn-key and Alt-key accelerators that trigger button actions.
		// **

		if (e.getKeyCode() == KeyEvent.VK_F4 && !e.isAltDown())
			((PaStkEnquiryFoot) paFoot).bSoh.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F6)
			((PaStkEnquiryFoot) paFoot).bLayby.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F5)
			((PaStkEnquiryFoot) paFoot).bTrans.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F8)
			((PaStkEnquiryFoot) paFoot).bRes.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F11 && ((PaStkEnquiryFoot) paFoot).bIncOrders.isEnabled())
			((PaStkEnquiryFoot) paFoot).bIncOrders.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F7 && ((PaStkEnquiryFoot) paFoot).bLink.isVisible()
				&& ((PaStkEnquiryFoot) paFoot).bLink.isEnabled())
			((PaStkEnquiryFoot) paFoot).bLink.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_R && e.isAltDown() && ((PaStkEnquiryFoot) paFoot).bRequest.isEnabled())
			((PaStkEnquiryFoot) paFoot).bRequest.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_S && e.isAltDown()
				&& ((PaStkEnquiryFoot) paFoot).bStockAdjustment.isEnabled())
			((PaStkEnquiryFoot) paFoot).bStockAdjustment.doClick();
		else
			return false;

		return true;
	}

	/** StockEnquiry commands **/

	public void setStatusText(String msg) {

		((PaStkEnquiryFoot) paFoot).statusBar.setText(msg);
	}

	public void setStatusMsg(String msg) {

		((PaStkEnquiryFoot) paFoot).statusBar.setMessage(msg);
	}

	public void resetStatus() {

		((PaStkEnquiryFoot) paFoot).statusBar.reset();
	}

	public void search(StockType pstkType) {

		((PaStkEnquiry) paBody).populate(pstkType);
	}

	// * Must define abstract methods.

	public boolean populate(String docket) {

		return true;
	}

	public boolean isVoid() {

		return true;
	}

	protected void setEditable(boolean editable) {

		// Doesn't fully apply.
	}

	public void printReceipt(boolean reprint) {

	}

	/**
	 * This form creates no transaction, so it has no number.
	 */
	protected void setTransnum() {

		// Doesn't apply.

		transnum = null;
	}

	public void openItem() {

		if (isLoggedIn(true))
			((PaStkEnquiry) paBody).openItem(this);
	}

	public void requestItem() {

		if (isLoggedIn(true)) {
			((PaStkEnquiry) paBody).requestItem(this);
		}
	}

	public void stockAdjustment() {

		if (isLoggedIn(true))
			((PaStkEnquiry) paBody).stockAdjustment(this);
	}

	protected void updateSec(boolean[] formSec) {

	}

	public void notesSet() {

	}

	public boolean checkExit() {

		return true;
	}

	/**
	 * A null or empty style code clears the image with empty strings.
	 */
	public void refreshImage() {

		if (((PaStkEnquiry) paBody).sStyleCode != null && ((PaStkEnquiry) paBody).sStyleCode.length() > 0)
			ChangeImage(((PaStkEnquiry) paBody).sStyleCode, ((PaStkEnquiry) paBody).sStyleName);
		else
			ChangeImage("", "");
	}

	/**
	 * Runs on each login and fills the flags that getEffectiveStockType and
	 * controlStockAdjustmentButton read, so those give login-specific answers only after this has
	 * run.
	 */
	public void processLogin() {

		// <PurchOrders> "Purch. Orders" Security Control.
		this.hasPurcOrdersSecurity = this.hasSecurity(11147L, 0);

		// <TransPending> "Trans. Pending" Security Contol.
		this.hasTransPendingSecurity = this.hasSecurity(11171L, 0);

		// \\ Resolve whether the "Incoming Orders" button is enabled.
		if (this.hasPurcOrdersSecurity == false && this.hasTransPendingSecurity == false) // Neither
																							// "Purch"
																							// or
																							// "Trans"?
			((PaStkEnquiryFoot) paFoot).bIncOrders.setEnabled(false); // Then we
																		// can't
																		// directly
																		// see
																		// Incoming
																		// Orders.
		else
			((PaStkEnquiryFoot) paFoot).bIncOrders.setEnabled(true); // Which
																		// type is
																		// shown is
																		// resolved
																		// in
																		// getEffectiveStockType().

		// <Request> "Stock Request" security control.
		if (this.hasSecurity(11153L, 0))
			((PaStkEnquiryFoot) paFoot).bRequest.setEnabled(true);
		else
			((PaStkEnquiryFoot) paFoot).bRequest.setEnabled(false);

		// <StockAdjustment> "Stock Adjustment" security control.
		this.hasSockAdjustmentSecurity = this.hasSecurity(11164L, 0);

		// Must stay after hasSockAdjustmentSecurity is assigned, or the button is set from the
		// previous login's flag.
		this.controlStockAdjustmentButton(((PaStkEnquiry) paBody).currentStockType);

		// Customer order buttons need both the store setting and the security right; either one
		// alone leaves them disabled.
		if (SP.sParams.bUsingCustOrders && this.hasSecurity(11156L, 0)) {
			((PaStkEnquiryFoot) paFoot).bCustOrders.setEnabled(true);
			((PaStkEnquiryFoot) paFoot).bCustOrdersPacked.setEnabled(true);
		} else {
			((PaStkEnquiryFoot) paFoot).bCustOrders.setEnabled(false);
			((PaStkEnquiryFoot) paFoot).bCustOrdersPacked.setEnabled(false);
		}
	}

	/**
	 * Stock adjustment is allowed only while the state-on-hand view is shown, and only with the
	 * security right. Call this again whenever the shown stock type changes.
	 */
	public void controlStockAdjustmentButton(StockType stockType) {

		((PaStkEnquiryFoot) paFoot).bStockAdjustment
				.setEnabled(this.hasSockAdjustmentSecurity && stockType == StockType.SOH);
	}

	/**
	 * The security flags keep their values here; only the buttons are disabled until the next
	 * processLogin.
	 */
	public void voidTrans(boolean logout) {

		// ** Disable the secured buttons and clear the enquiry.
		// **

		((PaStkEnquiryFoot) paFoot).bIncOrders.setEnabled(false);
		((PaStkEnquiryFoot) paFoot).bRequest.setEnabled(false);
		((PaStkEnquiryFoot) paFoot).bStockAdjustment.setEnabled(false);
		((PaStkEnquiryFoot) paFoot).bCustOrders.setEnabled(false);
		((PaStkEnquiryFoot) paFoot).bCustOrdersPacked.setEnabled(false);
		((PaStkEnquiry) paBody).reset();
	}
}
