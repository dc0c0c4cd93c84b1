/*
 * Holds the set of fields a history search may use, one flag per field, each read through its own
 * search method. There are no setters, so the flags are fixed once constructed;
 * HistoryOptionsBuilder is one way to create them with only chosen flags set. Every flag defaults
 * to false, and an unset field is simply not offered for searching.
 */
package jpos;

public class HistoryOptions {
	private boolean transactionNumber = false;
	private boolean referenceNumber	= false;
	private boolean firstname = false;
	private boolean surname	= false;
	private boolean phone = false;
	private boolean productCode = false;
	private boolean transactionDates = false;
	private boolean deliveryAddress	= false;
	private boolean receiptCartonNumber = false;
	
	/**
	 * All nine arguments are booleans passed by position, so swapping two compiles but silently
	 * enables the wrong search fields.
	 */
	public HistoryOptions(boolean transactionNumber,
			boolean referenceNumber, boolean firstname, boolean surname,
			boolean phone, boolean productCode, boolean transactionDates,
			boolean deliveryAddress, boolean receiptCartonNumber) {
		super();
		this.transactionNumber = transactionNumber;
		this.referenceNumber = referenceNumber;
		this.firstname = firstname;
		this.surname = surname;
		this.phone = phone;
		this.productCode = productCode;
		this.transactionDates = transactionDates;
		this.deliveryAddress = deliveryAddress;
		this.receiptCartonNumber = receiptCartonNumber;
	}
	
	public boolean searchTransactionNumber(){
		return this.transactionNumber;
	}
	
	public boolean searchReferenceNumber() {
		return this.referenceNumber;
	}
	
	public boolean searchFirstname() {
		return this.firstname;
	}
	
	public boolean searchSurname() {
		return this.surname;
	}
	
	public boolean searchPhone() {
		return this.phone;
	}
	
	public boolean searchProductCode() {
		return this.productCode;
	}
	
	public boolean searchTransactionDates() {
		return this.transactionDates;
	}
	
	public boolean searchDeliveryAddress() {
		return this.deliveryAddress;
	}
	
	/**
	 * Filled from the builder's cartonNumber flag.
	 */
	public boolean searchReceiptCartonNumber() {
		return this.receiptCartonNumber;
	}
}
