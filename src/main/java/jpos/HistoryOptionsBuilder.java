/*
 * Builds HistoryOptions fluently: every flag starts false and each method only switches its flag
 * on, returning the builder for chaining. No method clears a flag again. build can be called
 * repeatedly, each time creating a new HistoryOptions from the current flags; for example,
 * surname().phone().build() enables only surname and phone searches.
 */
package jpos;

public class HistoryOptionsBuilder {
	private boolean _transactionNumber = false;
	private boolean _referenceNumber = false;
	private boolean _firstname = false;
	private boolean _surname = false;
	private boolean _phone = false;
	private boolean _productCode = false;
	private boolean _transactionDates = false;
	private boolean _deliveryAddress = false;
	private boolean _cartonNumber = false;	
	
	public HistoryOptions build() {
		// The argument order must match the HistoryOptions constructor; _cartonNumber becomes
		// receiptCartonNumber.
		return new HistoryOptions(_transactionNumber,
				_referenceNumber,
				_firstname,
				_surname,
				_phone,
				_productCode,
				_transactionDates,
				_deliveryAddress,
				_cartonNumber);
	}
	
	public HistoryOptionsBuilder transactionNumber() {
		_transactionNumber = true;
		return this;
	}
	
	public HistoryOptionsBuilder cartonNumber() {
		_cartonNumber = true;
		return this;
	}
	
	public HistoryOptionsBuilder referenceNumber() {
		_referenceNumber = true;
		return this;
	}
	
	public HistoryOptionsBuilder firstname() {
		_firstname = true;
		return this;
	}
	
	public HistoryOptionsBuilder surname() {
		_surname = true;
		return this;
	}
	
	public HistoryOptionsBuilder phone() {
		_phone = true;
		return this;
	}
	
	public HistoryOptionsBuilder productCode() {
		_productCode = true;
		return this;
	}
	
	public HistoryOptionsBuilder transactionDates() {
		_transactionDates = true;
		return this;
	}
	
	public HistoryOptionsBuilder deliveryAddress() {
		_deliveryAddress = true;
		return this;
	}	
}
