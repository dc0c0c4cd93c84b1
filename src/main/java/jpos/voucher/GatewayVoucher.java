package jpos.voucher;

import java.sql.Date;
import java.sql.Timestamp;

import jpos.SP;
import jpos.voucher.vii.ViiGateway;

/**
 * The GatewayVoucher class represents vouchers stored and administered by a third party voucher gateway.
 */

public class GatewayVoucher extends BaseVoucher {

	/**
	 * Set only by the constructor; copyFrom leaves it unchanged.
	 */
	private IVoucherGateway gateway;

	private String voucherNumber;
	private String serialNumber;
	private Status cardStatus;
	private String pin;
	private String reference;
	private String receiptNumber;
	private String authCode;
	private double originalAmount;
	private double usedAmount;
	private Date issueDate;
	private Date expiryDate;

	private String settlementDate;

	private String gatewayMessage;

	private String gatewayTransactionId;

	private boolean deferred;

	private String quantityOrdered;

	/**
	 * Each constant holds a resource key, and getName looks the text up on every call.
	 */
	public enum Status {
		UNKNOWN("voucher_status_unknown"), NOT_ISSUED("voucher_status_not_issued"), ACTIVE("voucher_status_active"), EXPIRED("voucher_status_expired"), SUSPENDED("voucher_status_suspended"), CANCELLED("voucher_status_cancelled");
		private String key;

		Status(String key) {
			this.key = key;
		}

		public String getName() {
			return SP.getRS(key);
		}
	}

	/**
	 * Copies the gateway's reply onto this voucher. This voucher's gateway, pin, serial number and
	 * settlement date are kept rather than copied.
	 */
	public void copyFrom(GatewayVoucher voucher) {
		this.voucherNumber = voucher.voucherNumber;
		this.cardStatus = voucher.cardStatus;
		this.reference = voucher.reference;
		this.receiptNumber = voucher.receiptNumber;
		this.authCode = voucher.authCode;
		this.originalAmount = voucher.originalAmount;
		this.usedAmount = voucher.usedAmount;
		this.issueDate = voucher.issueDate;
		this.expiryDate = voucher.expiryDate;
		this.gatewayMessage = voucher.gatewayMessage;
		this.gatewayTransactionId = voucher.gatewayTransactionId;
		this.deferred = voucher.deferred;
		this.quantityOrdered = voucher.quantityOrdered;
	}

	/**
	 * @return the quantityOrdered
	 */
	public String getQuantityOrdered() {
		return quantityOrdered;
	}

	/**
	 * @param quantityOrdered
	 *            the quantityOrdered to set
	 */
	public void setQuantityOrdered(String quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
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

	/**
	 * Returns the voucher reference.
	 * 
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * @param reference
	 *            the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * @return the receiptNumber
	 */
	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * @param receiptNumber
	 *            the receiptNumber to set
	 */
	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	/**
	 * @return the authCode
	 */
	public String getAuthCode() {
		return authCode;
	}

	/**
	 * @param authCode
	 *            the authCode to set
	 */
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * @return the gateway message
	 */
	public String getGatewayMessage() {
		return gatewayMessage;
	}

	/**
	 * @param gatewayMessage
	 *            the gateway message to set
	 */
	public void setGatewayMessage(String gatewayMessage) {
		this.gatewayMessage = gatewayMessage;
	}

	/**
	 * @return the gatewayTransactionId
	 */
	public String getGatewayTransactionId() {
		return gatewayTransactionId;
	}

	/**
	 * @param gatewayTransactionId
	 *            the gatewayTransactionId to set
	 */
	public void setGatewayTransactionId(String gatewayTransactionId) {
		this.gatewayTransactionId = gatewayTransactionId;
	}

	/**
	 * @param deferred
	 *            the deferred to set
	 */
	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	/**
	 * @return the deferred flag
	 */
	public boolean isDeferred() {
		return deferred;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public void setOriginalAmount(double originalAmount) {
		this.originalAmount = originalAmount;
	}

	public void setUsedAmount(double usedAmount) {
		this.usedAmount = usedAmount;
	}

	/**
	 * Create a new GatewayVoucher.
	 * 
	 * @param gateway
	 *            The gateway used to handle this voucher
	 * @param voucherNumber
	 *            The voucher number represented by this lookup
	 */
	public GatewayVoucher(IVoucherGateway gateway, String voucherNumber) {
		// Only the gateway and number are set here. Amounts start at zero, and the card status
		// stays null until it is set.
		this.gateway = gateway;
		this.voucherNumber = voucherNumber;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber
	 *            the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the settlementDate
	 */
	public String getSettlementDate() {
		return settlementDate;
	}

	/**
	 * @param settlementDate
	 *            the settlementDate to set
	 */
	public void setSettlementDate(String settlementDate) {
		this.settlementDate = settlementDate;
	}

	/**
	 * @param cardStatusId
	 *            the id of the card status to set
	 */
	public void setCardStatus(String cardStatusId) {
		// ViiGateway maps the id to a Status.
		this.cardStatus = ViiGateway.getCardStatus(cardStatusId);
	}

	/**
	 * @return the cardStatus
	 */
	public String getCardStatus() {
		// The status field starts null, so setCardStatus or copyFrom must have run before this is
		// called.
		return cardStatus.getName();
	}

	// ================================================
	// Get the gateway implementation for this voucher
	// ================================================
	public IVoucherGateway getGateway() {
		return gateway;
	}

	// ================================================
	// Get the voucher number
	// ================================================
	@Override
	public String getNumber() {
		return voucherNumber;
	}

	// ================================================
	// Gateway vouchers are never reported as issued
	// ================================================
	@Override
	public boolean isIssued() {
		// Always false for gateway vouchers, whatever their card status.
		return false;
	}

	// ====================================================================
	// Get the GVCNIDX for the selected voucher
	// Gateway vouchers will always return -1.
	// ====================================================================
	@Override
	public long getGvcnidx() {
		// -1 marks that the voucher has no local record.
		return -1L;
	}

	// ================================================
	// Get the expiry date for the voucher
	// ================================================
	@Override
	public Date getExpiryDate() {
		return expiryDate;
	}

	@Override
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	// ================================================
	// Get the original amount issued for the voucher
	// ================================================
	@Override
	public double getOriginalAmount() {
		return originalAmount;
	}

	// ================================================
	// Get the amount already used
	// ================================================
	@Override
	public double getUsedAmount() {
		return usedAmount;
	}

	// ================================================
	// Get the available amount that can be redeemed
	// ================================================
	@Override
	public double getAvailableAmount() {
		// Not clamped: an original of 50.00 with 12.50 used gives 37.50, and usage above the
		// original gives a negative result.
		return originalAmount - usedAmount;
	}

	// ================================================
	// Get the date the voucher was issued
	// ================================================
	@Override
	public Timestamp getIssuedDate() {
		// The same instant as the issue date, or null when no issue date has been set.
		return issueDate != null ? new Timestamp(issueDate.getTime()) : null;
	}

	// ================================================
	// Get the date when the voucher was redeemed
	// ================================================
	@Override
	public Timestamp getLastUsedDate() {
		// Gateway vouchers hold no redemption date.
		return null;
	}

	// ================================================
	// Get the store where the voucher was issued
	// ================================================
	@Override
	public String getIssuedStore() {
		// Gateway vouchers hold no issuing store.
		return null;
	}

	// ================================================
	// Get the store where the voucher was redeemed
	// ================================================
	@Override
	public String getLastUsedStore() {
		// Gateway vouchers hold no redeeming store.
		return null;
	}

	// ================================================
	// Determine if the voucher is posted in the local database
	// during a batch transfer
	// ================================================
	@Override
	public boolean isPosted() {
		// Never posted, as the voucher is held by the gateway and not in the local database.
		return false;
	}

	// ================================================
	// Get the currency idx for the voucher
	// Gateway vouchers will always return null
	// ================================================
	@Override
	public String getCurrencyIdx() {
		return null;
	}

	// ================================================
	// Get the currency code for the voucher
	// Gateway vouchers will always return null
	// ================================================
	@Override
	public String getCurrencyCode() {
		return null;
	}

	// ================================================
	// Load details for the voucher
	// Gateway vouchers load nothing here
	// ================================================
	@Override
	protected void loadDetails() throws Exception {
	}

}
