/*
 * Binds the pre-auth reply. It holds the card number, amount and reference echoed back, the
 * available and current balances, and a pre-auth code that RedemptionRequest and
 * PreAuthCancellationRequest can send later. It also holds issuance and expiry dates and a card
 * status id, all kept as unparsed strings.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreAuthResponse extends Response {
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
     * Copy this value into RedemptionRequest.setPreAuthCode or PreAuthCancellationRequest to refer
     * to this pre-auth.
     */
    @XmlElement(name = "PreAuthCode")
    private String preAuthCode;

    @XmlElement(name = "IssuanceDate")
    private String issuanceDate;

    @XmlElement(name = "ExpiryDate")
    private String expiryDate;

    @XmlElement(name = "CardStatusId")
    private String cardStatusId;

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getExternalReference() {
        return this.externalReference;
    }

    public String getAvailableBalance() {
        return this.availableBalance;
    }

    public String getCurrentBalance() {
        return this.currentBalance;
    }

    public String getPreAuthCode() {
        return this.preAuthCode;
    }

    public String getIssuanceDate() {
        return this.issuanceDate;
    }

    public String getExpiryDate() {
        return this.expiryDate;
    }

    public String getCardStatusId() {
        return this.cardStatusId;
    }

    /**
     * Public no-argument constructor that lets JAXB instantiate the reply.
     */
    public PreAuthResponse() {

    }
}
