package jpos.voucher;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.pay.VoucherPinDlg;

public class VoucherBalanceAdapter extends VoucherAdapter
{
	private PosFrame parentWindow;
	
	
	public VoucherBalanceAdapter(PosFrame parentWindow)
	{
		this.parentWindow = parentWindow;
	}
	
	
	/**
	 * Always returns false, because a balance enquiry only shows the result and never adds the
	 * voucher. Every outcome is reported to the user through a dialog.
	 */
	public boolean processNumber(String voucherNumber)
	{
		// remove the CN status code if scanning the voucher at the till
		if(voucherNumber.length()>0 && voucherNumber.toUpperCase().startsWith("CN")) voucherNumber = voucherNumber.substring(2);
		
		VoucherType voucherType = VoucherUtils.getVoucherType(voucherNumber);
		
		// Scan and check, voucher range, length, type to find VoucherType
		if(voucherType != null)
		{
			// quick check to see if this voucher type is actually a mapping which needs an internal number instead
			String mappedVoucher = VoucherGatewayManager.getMappedVoucher(voucherNumber);
			if(!StringUtils.isNullOrEmpty(mappedVoucher))
			{
				voucherNumber = mappedVoucher;
				// Clearing the type sends the mapped gateway number down the gateway path below
				// instead of the local one.
				voucherType = null;
			}
		}
		
		if(voucherType == null && VoucherGatewayManager.isGatewayInUse())
		{
			// see if we can identify it as a gateway voucher via voucher range, even if gateway is not ready yet
			boolean hasLocalDigitalVouchers = false;
			try
			{
				IVoucherGateway digGatewayCheck = VoucherGatewayManager.getInstance().getGateway();
				hasLocalDigitalVouchers = digGatewayCheck.hasDigitalVouchers();
				// A not-ready gateway stops the enquiry only for a gateway-range number when there
				// are no local digital vouchers. Otherwise the PIN prompt follows.
				if(!hasLocalDigitalVouchers && VoucherGatewayManager.getInstance().isValidGatewayVoucher(voucherNumber) && !VoucherGatewayManager.isGatewayReady(parentWindow))
					return false;
			}
			// gateway could not be queried
			catch(Exception e)
			{
				// The gateway could not be created or queried. Give up unless it can be created
				// now; any creation error is shown under parentWindow.
				if(!VoucherGatewayManager.isGatewayReady(parentWindow))
					return false;
			}
			
			VoucherPinDlg voucherPinDlg = new VoucherPinDlg(parentWindow, SP.getRS("enter_pin"));
			
			// The same PIN dialog is shown again after each gateway error until a balance is read
			// or the user cancels. It is disposed only on success.
			while(true)
			{
				voucherPinDlg.setVisible(true);
				
				if(voucherPinDlg.getResult())
				{
					try
					{
						setGatewayVoucher(VoucherGatewayManager.getInstance().getGateway().getBalance(voucherNumber, voucherPinDlg.getPin()));
					}
					catch(VoucherGatewayException ex)
					{
						DlgMessage.showMessage(parentWindow, ex.getMessage(), StoreParams.res.getString("Gift_Voucher"), 0);
						continue; // allow user to try again
					}
					
					voucherPinDlg.dispose();
					displayCardDetails();
				}
				else
				{
					return false; // cancelled
				}
				
				break;
			}
		}
		else
		{
			// Barcodes to internal numbers
			if(voucherType == null)
			{
				// This is a scanned barcode rather than a voucher number. A null internal number
				// or an unknown type is rejected.
				voucherNumber = VoucherUtils.getInternalNum(voucherNumber);
				
				if(voucherNumber != null)
				{
					voucherType = VoucherUtils.getVoucherType(voucherNumber);
				}

				if(voucherType == null)
				{
					DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_number_not_valid"), StoreParams.res.getString("Gift_Voucher"),
							0);
					return false;
				}
			}
			
			if(voucherType.useCheckDigit())
			{
				if(!VoucherUtils.verifyCheckDigit(voucherNumber))
				{
					DlgMessage.showMessage(parentWindow, StoreParams.res.getString("voucher_number_not_valid"), StoreParams.res.getString("Stop"), 0);
					return false;
				}
			}
			
			createVoucher(voucherType, voucherNumber);
			
			// Has issued?
			if(getVoucher().getVoucherType().getIssueType() == VoucherType.IssueType.SOLD && !getVoucher().isIssued())
			{
				// Display message if not issued
				DlgMessage.showMessage(parentWindow, StoreParams.res.getString("GV_NotIssued"),
						getVoucher().getVoucherType().getName(), 1);
				
				return false;
			}
			else
			{
				// Rounding to the store currency makes a leftover below the smallest unit count as
				// zero.
				if(getVoucher().getVoucherType().getIssueType() == VoucherType.IssueType.PROMO
					&& SP.sParams.storeCurrency.round(getVoucher().getAvailableAmount()) == 0.0)
				{
					// a promo voucher with no balance left counts as redeemed
					DlgMessage.showMessage(parentWindow, StoreParams.res.getString("GV_AlreadyRedeemed"),
							getVoucher().getVoucherType().getName(), 1);
				}
				else
				{
					displayCardDetails();
				}
			}
		}
		
		return false;
	}

	private void displayCardDetails()
	{
		DlgStatusDetails dlgStatusDetails = new DlgStatusDetails(parentWindow, StoreParams.res.getString("Gift_Voucher_Balance_Enquiry"), true);

		dlgStatusDetails.loadDetails(this);
		
		dlgStatusDetails.setVisible(true);
	}
}
