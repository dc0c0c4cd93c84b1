/*
 * Shared base for the credit note adapters. Each subclass decides in processNumber what to do with
 * a scanned number and calls createCreditNote to load it. The loaded note sits in one field:
 * getVoucher returns it and destroyVoucher clears it. Display texts come from resource keys, and
 * the security id is fixed.
 */
package jpos.voucher;

import java.text.MessageFormat;

import jpos.SP;

public abstract class CreditNoteAdapter extends BaseAdapter {

	private CreditNote creditNote;

	@Override
	public abstract boolean processNumber(String creditNoteNumber);

	protected void createCreditNote(String creditNoteNumber) {
		creditNote = new CreditNote(creditNoteNumber);
	}

	@Override
	protected void destroyVoucher() {
		creditNote = null;
	}

	@Override
	public CreditNote getVoucher() {
		return creditNote;
	}

	@Override
	public String getDisplayText(DisplayText displayText) {
		switch (displayText) {
		case ScanDialogTitle:
			return SP.getRS("scan_creditNote");
		case LastUsedTitle:
			return SP.getRS("Redeemed_2");
		case RedeemedMsg:
			return SP.getRS("credit_note_redeemed_cant_modify");
		case VoucherNumberDsiplay:
			// Needs a loaded note: before createCreditNote, or after destroyVoucher, creditNote is
			// null and this case throws.
			return MessageFormat.format(SP.getRS("Credit_Note_Number_"), creditNote.getNumber());
		case WrittenOffMsg:
			return SP.getRS("credit_note_written_off_cant_modify");
		default:
			return "";
		}
	}

	@Override
	public long getSecurity() {
		// The same fixed security id guards every credit note operation handled by these adapters.
		return 11158;
	}

}
