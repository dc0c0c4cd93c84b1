// Stand-in for bass.eftpos.ETran (not available here): one EFTPOS request and the terminal's answer to it, from the
// EFTPOS library. The till fills in the request (refund or purchase, amount incl. cash out, currency, its reference,
// the original STAN when undoing a payment, the mode); the terminal fills in the answer (STAN, auth code, card and
// account type, settlement date, receipt). Gateway payments (PayPal, Zip, Afterpay, ...) extend it for their own
// transactions.
package bass.eftpos;

import java.util.Currency;

public class ETran {

    private String reference;
    private boolean refund;
    private double amount;
    private double cashout;
    private Currency currency;
    private String origStan;
    private TransactionMode transactionMode = TransactionMode.STANDARD;

    private String requestId;
    private String stan;
    private String authCode;
    private String cardType = "";
    private String accountType = "";
    private String settlement;
    private String receipt = "";

    /**
     * @param reference    the till's reference for the request
     * @param refund       true for a refund, false for a purchase
     * @param amount       the amount to take or give back, including any cash out
     * @param cashout      the cash out part of the amount
     * @param currencyCode ISO 4217 code of the amount's currency
     * @param origStan     the STAN of the original payment when refunding or reversing it
     */
    public ETran(String reference, boolean refund, double amount, double cashout, String currencyCode, String origStan) {
        this.reference = reference;
        this.refund = refund;
        this.amount = amount;
        this.cashout = cashout;
        this.currency = Currency.getInstance(currencyCode);
        this.origStan = origStan;
    }

    /** The request as shown to the operator while the terminal is busy, e.g. "Purchase AUD 30.00 (Cash Out AUD 20.00)". */
    public String getDescription() {
        String code = currency.getCurrencyCode();
        StringBuilder desc = new StringBuilder();
        desc.append(refund ? "Refund " : "Purchase ").append(code).append(String.format(" %.2f", amount));
        if (cashout != 0) {
            desc.append(" (Cash Out ").append(code).append(String.format(" %.2f", cashout)).append(")");
        }
        if (transactionMode != TransactionMode.STANDARD) {
            desc.append(" - ").append(transactionMode.name());
        }
        return desc.toString();
    }

    @Override
    public String toString() {
        return "EFTPOS Tran\nReference: " + getReference() + "\nRefund: " + getRefund() + "\nAmount: " + getAmount()
            + "\nCash Out: " + getCashout() + "\nMode: " + getTransactionMode() + "\nSTAN: " + getStan()
            + "\nAuth Code: " + getAuthCode() + "\nCard Type: " + getCardType();
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean getRefund() {
        return refund;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getCashout() {
        return cashout;
    }

    public void setCashout(double cashout) {
        this.cashout = cashout;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getOrigStan() {
        return origStan;
    }

    public void setOrigStan(String origStan) {
        this.origStan = origStan;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(TransactionMode transactionMode) {
        this.transactionMode = transactionMode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getSettlement() {
        return settlement;
    }

    public void setSettlement(String settlement) {
        this.settlement = settlement;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
