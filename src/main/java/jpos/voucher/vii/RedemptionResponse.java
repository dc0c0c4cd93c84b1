/*
 * Binds the redemption reply. Most values are returned as raw strings, while the available balance
 * is parsed to a double and the issuance and expiry dates are turned into java.sql.Date values on
 * each getter call.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RedemptionResponse extends Response {
    @XmlElement(name = "CardNumber")
    private String cardNumber;

    @XmlElement(name = "Amount")
    private String amount;

    @XmlElement(name = "ExternalReference")
    private String externalReference;

    @XmlElement(name = "AvailableBalance")
    private String availableBalance;

    @XmlElement(name = "CurrentBalance")
    private String currentBalance;

    /**
     * The XML element name starts in lower case, viiReceiptNumber, unlike the other elements, and
     * it maps to receiptNumber.
     */
    @XmlElement(name = "viiReceiptNumber")
    private String receiptNumber;

    @XmlElement(name = "IssuanceDate")
    private String issuanceDate;

    @XmlElement(name = "ExpiryDate")
    private String expiryDate;

    @XmlElement(name = "SettlementDate")
    private String settlementDate;

    @XmlElement(name = "CardStatusId")
    private String cardStatusId;

    @XmlElement(name = "AuthCode")
    private String authCode;

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getExternalReference() {
        return this.externalReference;
    }

    /**
     * Parses the stored text on every call. A missing element leaves null, which makes
     * Double.valueOf throw NullPointerException, and non-numeric text throws
     * NumberFormatException.
     */
    public double getAvailableBalance() {
        return Double.valueOf(this.availableBalance);
    }

    public String getCurrentBalance() {
        return this.currentBalance;
    }

    /**
     * Converted through the base class's parseDate on each call, so the stored value stays the raw
     * string.
     */
    public java.sql.Date getIssuanceDate() {
        return parseDate(this.issuanceDate);
    }

    public java.sql.Date getExpiryDate() {
        return parseDate(this.expiryDate);
    }

    public String getSettlementDate() {
        return this.settlementDate;
    }

    public String getCardStatusId() {
        return this.cardStatusId;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getReceiptNumber() {
        return this.receiptNumber;
    }
}
