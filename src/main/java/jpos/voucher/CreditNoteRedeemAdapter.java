/*
 * Checks a credit note number offered as payment in a transaction. The checks run in order:
 * non-empty, at least four characters, not already a credit note payment in this transaction,
 * issued, in the store currency, positive balance, not expired. The first check that fails shows a
 * message and returns false; once the note is loaded, that failure also discards it. On true,
 * getVoucher holds the note for the caller. A failed balance or expiry check also offers a Details
 * button that opens the status dialog.
 */
package jpos.voucher;

import java.awt.Window;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.PosDateFormatter;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.pay.RetTranP;

public class CreditNoteRedeemAdapter extends CreditNoteAdapter {

	/**
	 * Payments already added to the current transaction, read only to catch duplicate use of a
	 * note.
	 */
	private Vector<RetTranP> existingPayments;
	private Window parentWindow;

	public CreditNoteRedeemAdapter(Window parentWindow, Vector<RetTranP> existingPayments) {
		this.existingPayments = existingPayments;
		this.parentWindow = parentWindow;
	}

	@Override
	public boolean processNumber(String creditNoteNumber) {
		if (creditNoteNumber == null || creditNoteNumber.equals("")) {
			// Empty input is rejected silently, with no message.
			return false;
		}
		if (creditNoteNumber.length() < 4) {
			// The only message argument is a line break placed into the CN_Invalid text.
			Object[] objs = { "\n" };
			DlgMessage.showMessage(parentWindow,
					MessageFormat.format(StoreParams.res.getString("CN_Invalid"), objs), SP.getRS("Stop"),
					-1, 0);
			return false;
		}

		// Reject a credit note that is already used as a payment in this transaction
		for (int i = 0; i < existingPayments.size(); i++) {
			RetTranP retTranP = existingPayments.elementAt(i);

			if (!retTranP.getPayType().isCreditNote) {
				continue;
			}
			// Both numbers go through the same PosUtils.PadRight call, to 20 characters with "0",
			// before comparing. Only payments whose type is a credit note are compared.
			if (PosUtils.PadRight(creditNoteNumber, 20, "0").equals(PosUtils.PadRight(retTranP.getPaymentNum(), 20, "0"))) {
				DlgMessage.showMessage(parentWindow, SP.getRS("CN_AlreadyRedeemed"), SP.getRS("Stop"),
						-1, 0);
				return false;
			}
		}

		createCreditNote(creditNoteNumber);

		if (!getVoucher().isIssued()) {
			DlgMessage.showMessage(parentWindow, SP.getRS("CN_NotIssued"), SP.getRS("Stop"),
					-1, 0);
			// Discarding the note means a rejected note is never left behind for getVoucher
			// callers.
			destroyVoucher();
			return false;
		}

		// An empty currency index is accepted whatever the store currency is.
		if (!getVoucher().getCurrencyIdx().equals("")
				&& !getVoucher().getCurrencyIdx().equals(SP.sParams.storeCurrency.getIdx())) {
			// Arguments: the fixed label "Credit Note", the note number, the note's currency code,
			// then the store's currency code.
			Object[] objs = new Object[] { "Credit Note", getVoucher().getNumber(), getVoucher().getCurrencyCode(),
					SP.sParams.storeCurrency.getCode() };
			DlgMessage.showMessage(parentWindow,
					MessageFormat.format(SP.getRS("voucher_creditnote_wrong_currency"), objs),
					StoreParams.res.getString("Stop"), 0);
			destroyVoucher();
			return false;
		}

		// A balance of zero or less counts as fully redeemed.
		if (getVoucher().getAvailableAmount() <= 0) {
			DlgMessage dlgMessage = new DlgMessage(parentWindow, SP.getRS("Stop"),
					SP.getRS("CN_AlreadyRedeemed"), 2, 0);
			dlgMessage.getOkButton().setText(SP.getRS("Details"));
			dlgMessage.getCancelButton().setText(SP.getRS("Close"));
			// A result of 0 is taken as the Details choice. The cast requires parentWindow to be a
			// PosFrame, or it throws ClassCastException.
			if (dlgMessage.showMessage() == 0) {
				DlgStatusDetails dlgStatusDetails = new DlgStatusDetails((PosFrame) parentWindow,
						StoreParams.res.getString("Credit_Note_Enquiry"), true);
				dlgStatusDetails.loadDetails(this);
				dlgStatusDetails.setVisible(true);
			}
			destroyVoucher();
			return false;
		}

		if (getVoucher().getExpiryDate() != null) {
			Date dToday = new Date(new java.util.Date().getTime());

			PosDateFormatter.truncateTime(dToday);
			// The loaded note's own expiry Date object is passed, so any change truncateTime makes
			// stays on that note.
			PosDateFormatter.truncateTime(getVoucher().getExpiryDate());

			// Only a today strictly later than the expiry is rejected; equal values pass.
			if (dToday.getTime() > getVoucher().getExpiryDate().getTime()) {

				PosDateFormatter dateFormatter = new PosDateFormatter(new Timestamp(getVoucher().getExpiryDate().getTime()), 3, 3, 0);

				Object[] objs = { dateFormatter.toString() };

				DlgMessage dlgMessage = new DlgMessage(parentWindow, SP.getRS("Stop"),
						MessageFormat.format(SP.getRS("CN_Expired"), objs), 2, 0);
				dlgMessage.getOkButton().setText(SP.getRS("Details"));
				dlgMessage.getCancelButton().setText(SP.getRS("Close"));
				if (dlgMessage.showMessage() == 0) {
					DlgStatusDetails dlgStatusDetails = new DlgStatusDetails((PosFrame)parentWindow,
							StoreParams.res.getString("Credit_Note_Enquiry"), true);
					dlgStatusDetails.loadDetails(this);
					dlgStatusDetails.setVisible(true);
				}

				destroyVoucher();

				return false;
			}
		}

		// Every check passed, and the note stays loaded for getVoucher.
		return true;
	}
}
