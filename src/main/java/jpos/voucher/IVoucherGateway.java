/*
 * Declares what a third party voucher gateway offers the till: balance checks, loading, ordering
 * and redeeming vouchers, each answered with a GatewayVoucher, plus cancel and finalise calls
 * keyed by an order or transaction index. Extending AutoCloseable lets callers hold a gateway in
 * try-with-resources.
 */
package jpos.voucher;

public interface IVoucherGateway extends AutoCloseable {

	GatewayVoucher getBalance(String voucherNumber, String pin) throws VoucherGatewayException;

	GatewayVoucher loadVoucher(long transactionId, long gvcnidx, String voucherNumber, double amount, String reference) throws VoucherGatewayException;

	GatewayVoucher orderVoucher(long customId, long sorhdridx, String recipientType, String fName, String lName, String email, double amount, String designId, double quantity) throws VoucherGatewayException;

	/**
	 * This overload takes last name before first name, the reverse of the one above, so argument
	 * order must match the chosen overload.
	 */
	GatewayVoucher orderVoucher(long salesHdrIdx, long gvcnIdx, String recipientType, String lName, String fName, String email, double amount, String designId, double quantity, boolean direct)
			throws VoucherGatewayException;

	void cancelAllLoadRequests(long sorhdridx);

	void cancelNewOrderRequests(long sorhdridx);

	GatewayVoucher redeemVoucher(long tranIdx, long gvcnIdx, String voucherNumber, String pin, double amount, String currencyCode) throws VoucherGatewayException;

	void cancelRedemption(long tranIdx, long gvcnIdx, GatewayVoucher gw);

	void finaliseTransaction(long sorhdridx);

	boolean hasDigitalVouchers();

	double getMinValue();

	double getMaxValue();

}
