package jpos.voucher;

import java.text.MessageFormat;

import jpos.SP;

// ==========================================
// This Adapter class is attached to the
// voucher DlgVoucherIssue Dialog. It allows
// custom processing to be carried out by any
// calling class when a voucher number is
// being scanned.
// ==========================================

public abstract class VoucherAdapter extends BaseAdapter {

	/**
	 * At most one of voucher and gatewayVoucher is set, because each create or set method clears
	 * the other.
	 */
	private Voucher voucher;
	private GatewayVoucher gatewayVoucher;

	// ================================================
	// --- Process the number ---
	// ================================================
	@Override
	abstract public boolean processNumber(String voucherNumber);

	// ================================================
	// Create & load the selected voucher
	// ================================================
	protected void createVoucher(VoucherType voucherType, String voucherNumber) {
		voucher = new Voucher(voucherType, voucherNumber);
		gatewayVoucher = null;
	}

	// ================================================
	// Create & load the selected gateway voucher
	// ================================================
	protected void createGatewayVoucher(IVoucherGateway gateway, String voucherNumber) {
		gatewayVoucher = new GatewayVoucher(gateway, voucherNumber);
		voucher = null;
	}

	// ================================================
	// Set the Gateway Voucher
	// ================================================
	protected void setGatewayVoucher(GatewayVoucher gatewayVoucher) {
		// A null argument leaves neither voucher set.
		this.gatewayVoucher = gatewayVoucher;
		voucher = null;
	}

	// ================================================
	// Destroy the voucher
	// ================================================
	@Override
	protected void destroyVoucher() {
		voucher = null;
		gatewayVoucher = null;
	}

	// ================================================
	// Get the In-Store Voucher Details
	// ================================================
	@Override
	public Voucher getVoucher() {
		return voucher;
	}

	// ================================================
	// Get the Gateway Voucher Details
	// ================================================
	public GatewayVoucher getGatewayVoucher() {
		return gatewayVoucher;
	}

	// ===============================================================
	// Get the Voucher Details or Voucher Gateway Details
	// ===============================================================
	public BaseVoucher getBaseVoucher() {
		// The in-store voucher is returned when set, and the result is null when neither is set.
		return voucher != null ? voucher : gatewayVoucher;
	}

	// ================================================
	// Return the relevant display text for this adapter
	// ================================================
	@Override
	public String getDisplayText(BaseAdapter.DisplayText displayText) {
		String outMsg = "";

		switch (displayText) {
		case ScanDialogTitle:
			return SP.getRS("scan_voucher_2");
		case LastUsedTitle:
			return SP.getRS("Last_Used");
		case RedeemedMsg:
			return SP.getRS("voucher_redeemed_cant_modify");
		case VoucherNumberDsiplay:
			// One of voucher or gatewayVoucher must be set before this text is requested.
			if (null != voucher) {
				outMsg = MessageFormat.format(SP.getRS("Voucher_Type_Voucher_Number"), voucher.getVoucherType().getName(), voucher.getDisplayNumber());
			} else {
				outMsg = MessageFormat.format(SP.getRS("Voucher_Type_Voucher_Number"), VoucherGatewayManager.getInstance().getGatewayTypeName(), gatewayVoucher.getNumber());
			}
			return outMsg;
		case WrittenOffMsg:
			return SP.getRS("voucher_written_off_cant_modify");
		// Any other value gives empty text.
		default:
			return "";
		}
	}

	// ================================================
	// Return the relevant security for this adapter
	// ================================================
	@Override
	public long getSecurity() {
		// The same value for every adapter of this type.
		return 0x2B93;
	}
}
