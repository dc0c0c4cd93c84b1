/*
 * Models an Afterpay payment or refund as an ETran in the Afterpay currency with no cashout, a
 * single shared type for the payment flow. It adds request and response timestamps and an
 * unknown-state flag for calls whose outcome could not be confirmed. Setters for card-terminal
 * fields such as account type, card type, cashout, auth code, settlement and receipt throw
 * UnsupportedOperationException.
 */
package jpos.pay.afterpay;

import bass.eftpos.ETran;

import java.time.Instant;

public class AfterpayTran extends ETran
{
	private Instant requestAt;
	private Instant responseAt;
	private boolean unknownState;

	public AfterpayTran(boolean isRefund, double amt) throws Exception
	{
		// Passes zero cashout and the Afterpay API currency; the two empty strings go to ETran as
		// they stand.
		super("", isRefund, amt, 0.00, AfterpayOnlineAPIEntity.API_CURRENCY, "");
	}

	public String toString()
	{
		return "Afterpay Tran\nRequest Id: " + getRequestId()
			+ "\nReference: " + getReference()
			+ "\nRefund: " + getRefund()
			+ "\nAmount: " + getAmount()
			+ "\nAfterpay Id: " + getStan();
	}

	public Instant getRequestAt() { return requestAt; }

	public void setRequestAt(Instant instant)
	{
		requestAt = instant;
	}

	public Instant getResponseAt()
	{
		return responseAt;
	}

	public void setResponseAt(Instant responseAt)
	{
		this.responseAt = responseAt;
	}

	public boolean getUnknownState()
	{
		return unknownState;
	}

	public void setUnknownState(boolean unknownState)
	{
		this.unknownState = unknownState;
	}

	/*
	 * Not Supported
	 */
	public void setAccountType(String v) { throw new UnsupportedOperationException(); }

	@Override
	public void setCardType(String v) { throw new UnsupportedOperationException(); }

	@Override
	public void setCashout(double v) { throw new UnsupportedOperationException(); }

	@Override
	public void setAuthCode(String v) { throw new UnsupportedOperationException(); }

	@Override
	public void setSettlement(String date) { throw new UnsupportedOperationException(); }

	public void setReceipt(String s) { throw new UnsupportedOperationException(); }
}
