/*
 * Models a Braintree payment or refund as an ETran in the upper-cased store currency with zero
 * cashout, and gives it a labelled multi-line toString for logs.
 */
package jpos.pay.braintree;

import bass.eftpos.ETran;

import jpos.SP;

public class BraintreeTran extends ETran
{
    public BraintreeTran(boolean isRefund, double amt) throws Exception
    {
        super("", isRefund, amt, 0.00, SP.sParams.storeCurrency.getCode().toUpperCase(), "");
    }

    public String toString()
    {
        return "BraintreePay Tran\nRequest Id: " + getRequestId()
                + "\nReference: " + getReference()
                + "\nRefund: " + getRefund()
                + "\nAmount: " + getAmount()
                + "\nBraintreePay Receipt Num: " + getStan();
    }
}
