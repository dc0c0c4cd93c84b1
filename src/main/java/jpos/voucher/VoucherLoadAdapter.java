/*
 * Creates the voucher when the number resolves to a known type, and returns true even when it does
 * not.
 */
package jpos.voucher;

public class VoucherLoadAdapter extends VoucherAdapter
{
	public VoucherLoadAdapter() {
	}
	
	public boolean processNumber(String voucherNumber)
	{
		VoucherType voucherType = VoucherUtils.getVoucherType(voucherNumber);
		
		if(voucherType != null)
			createVoucher(voucherType, voucherNumber);

		return true;
	}
}
