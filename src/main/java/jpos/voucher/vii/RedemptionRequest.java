/*
 * Builds a redemption request for a card and PIN with an amount and external reference. The
 * constructor fills those four fields. Pre-auth code, STAN, transaction date and time, and the
 * offline flag are set afterwards through their setters, and any still null when serialised are
 * omitted by JAXB.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class RedemptionRequest extends Request {
    @XmlElement(name = "CardNumber")
    private String cardNumber;

    @XmlElement(name = "PIN")
    private String pin;

    @XmlElement(name = "Amount")
    private String amount;

    @XmlElement(name = "PreAuthCode")
    private String preAuthCode;

    @XmlElement(name = "ExternalReference")
    private String externalReference;

    @XmlElement(name = "Stan")
    private String stan;

    @XmlElement(name = "TransactionDate")
    private String transactionDate;

    @XmlElement(name = "TransactionTime")
    private String transactionTime;

    @XmlElement(name = "Offline")
    private String offline;

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getPIN() {
        return this.pin;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getPreAuthCode() {
        return this.preAuthCode;
    }

    /**
     * Set this before serialising when the redemption follows a pre-auth; otherwise the element is
     * left out.
     */
    public void setPreAuthCode(String preAuthCode) { this.preAuthCode = preAuthCode; }

    public String getExternalReference() {
        return this.externalReference;
    }

    public String getStan() {
        return this.stan;
    }

    /**
     * The constructor never sets this, so it is written only after this call.
     */
    public void setStan(String stan) { this.stan = stan; }

    public String getTransactionDate() {
        return this.transactionDate;
    }

    public String getTransactionTime() {
        return this.transactionTime;
    }

    /**
     * Splits one Date into two fields with the default time zone: date as dd/MM/yyyy and time as
     * HHmmss in 24-hour form, so 09:05:03 becomes "090503".
     */
    public void setTransactionDateTime(java.util.Date transactionDate) {
        this.transactionDate = new java.text.SimpleDateFormat("dd/MM/yyyy").format(transactionDate);
        this.transactionTime = new java.text.SimpleDateFormat("HHmmss").format(transactionDate);
    }

    public String getOffline() {
        return this.offline;
    }

    /**
     * Writes "10" when true. False sets null, which removes the Offline element from the XML
     * rather than sending a different value.
     */
    public void setOffline(boolean offline) {
       if (offline) {
           this.offline = "10";
       }
       else {
           this.offline = null;
       }
    }

    /**
     * Needed by JAXB for unmarshalling; it leaves every field null.
     */
    protected RedemptionRequest() {}

    public RedemptionRequest(ViiConfig config, String cardNumber, String pin, double amount, String reference) {
        super(config,"Redemption");

        this.cardNumber = cardNumber;
        this.pin = pin;
        // Unlike PreAuthRequest, the amount text comes from the base class's formatAmount.
        this.amount = formatAmount(amount);
        this.externalReference = reference;
    }
}
