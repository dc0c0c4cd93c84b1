/*
 * ETran for PayPal sales and refunds, with the currency fixed to the store's configured currency
 * and a readable multi-line toString.
 */
package jpos.pay.paypal;

import bass.eftpos.ETran;

import jpos.SP;

public class PaypalTran extends ETran {

    public PaypalTran(boolean refund, double amount) throws Exception {
        // The store currency code is upper-cased first, so a stored "aud" is passed as "AUD". Any
        // exception from ETran's constructor is passed on.
        super("", refund, amount, 0, SP.sParams.storeCurrency.getCode().toUpperCase(), "");
    }

    @Override
    public String toString()
    {
        return "PayPal Tran" +
                "\n" + "Request Id: " + this.getRequestId() +
                "\n" + "Reference: " + this.getReference() +
                "\n" + "Refund: " + this.getRefund() +
                "\n" + "Amount: " + this.getAmount() +
                "\n" + "PayPal Receipt Num: " + this.getStan();
    }
}
