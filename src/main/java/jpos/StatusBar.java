/*
 * Shows a one-line status message at a fixed height, inside an etched border. The public constants
 * hold prompts read by key from StoreParams.res when the class is first initialized, for callers
 * to pass to setMessage. setMessage records its text as the bar's standing message, while other
 * code may call setText directly for a passing one; reset puts the standing message back. Size
 * queries keep the width the parent label computes but replace the height with MIN_HEIGHT.
 */
package jpos;

import java.awt.Dimension;

import javax.swing.BorderFactory;

import jpos.ui.LabelNormal;

public class StatusBar extends LabelNormal {
	
	/**
	 * Each lookup runs once, during class initialization, so later changes to StoreParams.res do
	 * not reach these constants, and a lookup that throws makes the class fail to initialize.
	 */
	public static final String status_LaybyNew = StoreParams.res.getString("Start_a_new_Layby");
	public static final String status_LaybySearch = StoreParams.res.getString("Search_for_a_Layby");
	public static final String status_SpecialOrderSearch = StoreParams.res.getString("Search_Special_Order");
	public static final String status_SpecialOrderCancel = StoreParams.res.getString("Cancel_Special_Order");
	public static final String status_SpecialOrderNew = StoreParams.res.getString("Start_a_new_Special_Order");
	public static final String status_HoldSale = StoreParams.res.getString("Hold_this_sale");
	public static final String status_RecallSale = StoreParams.res.getString("Recall_a_held_sale");
	public static final String status_Login = StoreParams.res.getString("Enter_your_system");
	public static final String status_EANSales = StoreParams.res.getString("Scan_item_s_to_sell");
	public static final String status_EANTransferIn = StoreParams.res.getString("Scan_in_a_transfer");
	public static final String status_EANTransferRequest = StoreParams.res.getString("Scan_items_to_request");
	public static final String status_EANSearch = StoreParams.res.getString("Enter_or_search_for");
	public static final String status_Cust = StoreParams.res.getString("Enter_cust");
	public static final String status_Clr = StoreParams.res.getString("select_clr");
	public static final String status_Complete = StoreParams.res.getString("Complete_this");
	public static final String status_WithdrawalAmount = StoreParams.res.getString("Enter_withdrawal_amount");
	public static final String status_WithdrawalNumber = StoreParams.res.getString("Enter_withdrawal_number");
	public static final String status_Notes = StoreParams.res.getString("Enter_notes");
	public static final String status_SelectExpense = StoreParams.res.getString("Select_expense");
	public static final String status_TaxAmount = StoreParams.res.getString("Enter_tax");
	public static final String status_TotAmount = StoreParams.res.getString("Enter_amount");
	public static final String status_Insert = StoreParams.res.getString("Add_a_new_Tender_to");
	public static final String status_DeleteTender = StoreParams.res.getString("Delete_the_selected1");
	public static final String status_AddDep = StoreParams.res.getString("Save_deposits_on_this");
	public static final String status_TenType = StoreParams.res.getString("Select_the_tender");
	public static final String status_Amt = StoreParams.res.getString("Set_the_amt_for");
	public static final String status_AccountPayment = StoreParams.res.getString("Enter_account_payment_amt");
	public static final String status_VType = StoreParams.res.getString("Select_the_Voucher");
	public static final String status_VNumberOver = StoreParams.res.getString("Gift_voucher_number");
	public static final String status_VNumberFocus = StoreParams.res.getString("Enter_the_voucher");
	public static final String status_CNumberOver = StoreParams.res.getString("Credit_note_number");
	public static final String status_CNumberFocus = StoreParams.res.getString("Enter_credit_note");
	public static final String status_Used = StoreParams.res.getString("The_amount_of_this");
	public static final String status_Total = StoreParams.res.getString("The_total_amount_due");
	public static final String status_Tax = StoreParams.res.getString("The_total_amount_of");
	public static final String status_Tenders = StoreParams.res.getString("Click_on_a_row_to");
	public static final String status_TotPaid = StoreParams.res.getString("tot_paid");
	public static final String status_Enter_Dep = StoreParams.res.getString("Enter_Dep");
	public static final String status_Dep = StoreParams.res.getString("The_total_deposit_on");
	public static final String status_Due = StoreParams.res.getString("The_outstanding");
	public static final String status_CustOrderSearch = StoreParams.res.getString("Search_Cust_Order");
	public static final String status_PickUpAll = StoreParams.res.getString("Pick_up_all_items_on_the_order");
	public static final String status_ReassignOrder = StoreParams.res.getString("Reject_remainder_of_order");
	public static final String status_ReprintLabels = StoreParams.res.getString("Reprint_all_labels_and_invoices_for_this_order");
	public static final String status_CancelCustOrder = StoreParams.res.getString("Cancel_cust_order");
	public static final String status_PrintPickList = StoreParams.res.getString("Print_cust_order_picklist");

	/**
	 * Reads the same key as status_EANTransferRequest, so both constants hold the same text.
	 */
	public static final String status_EANQuickReceipts = StoreParams.res.getString("Scan_items_to_request");
	
	public static final String status_ApplyCoupon = StoreParams.res.getString("Coupons_ApplyCouponButton_Status");
	
	/**
	 * Not final: assigning it changes the height that every StatusBar reports from then on, since
	 * both size overrides read it on each call.
	 */
	public static int MIN_HEIGHT = 22;
		
	/**
	 * The standing message; it stays null until the first setMessage call.
	 */
	String message;
	
	public StatusBar(){
		
		this.setBorder(BorderFactory.createEtchedBorder());
		
	}
	
	/**
	 * The width comes from the parent label's own calculation for the current text and border;
	 * only the height is replaced, so a layout that honours preferred sizes gives the bar 22
	 * pixels of height by default.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.height = MIN_HEIGHT;
		return d;
	}
	
	/**
	 * Matching the minimum height to the preferred one means a layout that honours minimum sizes
	 * will not squeeze the bar below MIN_HEIGHT.
	 */
	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.height = MIN_HEIGHT;
		return d;
	}
	
	/**
	 * Stores msg before showing it, so a later reset returns to this text; passing null makes null
	 * the standing message too.
	 */
	public void setMessage(String msg){
		message = msg;
		this.setText(message);
	}
	
	/**
	 * Restores the last text given to setMessage and undoes any setText made since; before any
	 * setMessage it sets the text to null.
	 */
	public void reset(){
		this.setText(message);
	}
}
