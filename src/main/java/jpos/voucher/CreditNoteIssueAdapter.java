/*
 * Loads the credit note for the given number and always reports success, leaving every check to
 * the caller.
 */
package jpos.voucher;

public class CreditNoteIssueAdapter extends CreditNoteAdapter {

	@Override
	public boolean processNumber(String creditNoteNumber) {
		createCreditNote(creditNoteNumber);
		return true;
	}

}
