/*
 * Builds a pre-auth request carrying card number, PIN, amount and external reference. The base
 * constructor receives the name "PreAuthRequest".
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreAuthRequest extends Request {
    @XmlElement(name = "CardNumber")
    private String cardNumber;

    @XmlElement(name = "PIN")
    private String pin;

    @XmlElement(name = "Amount")
    private String amount;

    @XmlElement(name = "ExternalReference")
    private String externalReference;

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getPIN() {
        return this.pin;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getExternalReference() {
        return this.externalReference;
    }

    /**
     * Needed by JAXB for unmarshalling; it leaves every field null.
     */
    protected PreAuthRequest() {}

    public PreAuthRequest(ViiConfig config, String cardNumber, String pin, double amount, String reference) {
        super(config,"PreAuthRequest");

        this.cardNumber = cardNumber;
        this.pin = pin;
        // The amount is stored as Double.toString text, so 12.5 gives "12.5" and 10 gives "10.0".
        this.amount = String.valueOf(amount);
        this.externalReference = reference;
    }
}
