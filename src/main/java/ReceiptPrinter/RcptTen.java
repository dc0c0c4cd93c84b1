package ReceiptPrinter;

/**
 * simple class that hold info about a payment line item on the receipt
 *
 */
class RcptTen {
	/**
	 * Fields default to zero or empty strings, never null.
	 */
	long nPayType = 0;
	String sPayTypeName = "";
	double nPayAmt = 0;
	String sPayNumber = "";
	String sStan = "";
}
