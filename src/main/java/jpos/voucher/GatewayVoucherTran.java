package jpos.voucher;

import bass.eftpos.ETran;

import jpos.SP;

/**
 * Class to hold the details for a voucher gateway transaction.
 */

public class GatewayVoucherTran extends ETran {

	private String voucherNumber;
	private String pin;
	private String transactionId;

	/**
	 * The currency is always the store currency, and the transaction id stays null until
	 * setTransactionId is called.
	 */
	public GatewayVoucherTran(String voucherNumber, String pin, double amount) throws Exception {
		super("", false, amount, 0, SP.sParams.storeCurrency.getCode(), "");
		this.voucherNumber = voucherNumber;
		this.pin = pin;
	}

	@Override
	public String toString() {
		// The pin is left out of this text.
		return "Gateway Voucher Tran\nVoucher Number: " + getVoucherNumber() + "\nTransaction Id: " + getTransactionId() + "\nReference: " + getReference() + "\nAmount: " + getAmount();
	}

	/**
	 * @return the transactionId
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * @param transactionId
	 *            the transactionId to set
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * @return the voucherNumber
	 */
	public String getVoucherNumber() {
		return voucherNumber;
	}

	/**
	 * @param voucherNumber
	 *            the voucherNumber to set
	 */
	public void setVoucherNumber(String voucherNumber) {
		this.voucherNumber = voucherNumber;
	}

	/**
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * @param pin
	 *            the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

}
