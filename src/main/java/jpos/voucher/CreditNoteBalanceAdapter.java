/*
 * Handles a credit note balance enquiry. It strips an optional leading C, loads the note, then
 * shows either a not-issued message or a modal status dialog filled from this adapter.
 */
package jpos.voucher;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.StoreParams;

public class CreditNoteBalanceAdapter extends CreditNoteAdapter {

	private PosFrame parentWindow;

	public CreditNoteBalanceAdapter(PosFrame parentWindow) {
		this.parentWindow = parentWindow;
	}

	@Override
	public boolean processNumber(String creditNoteNumber) {
		// The prefix check ignores case, so "c12345" becomes "12345". An empty string skips the
		// strip, but a null number throws here.
		if (creditNoteNumber.length() > 0 && creditNoteNumber.toUpperCase().startsWith("C")) {
			creditNoteNumber = creditNoteNumber.substring(1);
		}

		createCreditNote(creditNoteNumber);

		if (!getVoucher().isIssued()) {
			DlgMessage.showMessage(parentWindow, StoreParams.res.getString("CN_NotIssued"),
					StoreParams.res.getString("Credit_Note_Enquiry"), 1);
		} else {
			DlgStatusDetails dlgStatusDetails = new DlgStatusDetails(parentWindow,
					StoreParams.res.getString("Credit_Note_Enquiry"), true);
			dlgStatusDetails.loadDetails(this);
			dlgStatusDetails.setVisible(true);
		}
		// Returns false in both cases, once the message or dialog has been shown.
		return false;
	}
}
