package jpos.voucher;

/**
 * Drives one credit note or voucher lookup. processNumber creates the voucher, getVoucher exposes
 * it and destroyVoucher drops it.
 */
public abstract class BaseAdapter {

	public enum DisplayText {
		ScanDialogTitle, WrittenOffMsg, RedeemedMsg, VoucherNumberDsiplay, LastUsedTitle
	}

	/**
	 * The implementations here return true only when the caller should continue with getVoucher().
	 */
	public abstract boolean processNumber(String voucherId);

	protected abstract void destroyVoucher();

	public abstract BaseVoucher getVoucher();

	/**
	 * @return The security id that guards the voucher operation
	 */
	public abstract long getSecurity();

	public abstract String getDisplayText(DisplayText key);
}
