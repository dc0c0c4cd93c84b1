/*
 * Builds the request that cancels a pre-authorisation by card number and pre-auth code, such as
 * the code PreAuthResponse carries. The base constructor receives the name "PreAuthCancellation".
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreAuthCancellationRequest extends Request {
    @XmlElement(name = "CardNumber")
    private String cardNumber;

    @XmlElement(name = "PreAuthCode")
    private String preAuthCode;

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getPreAuthCode() {
        return this.preAuthCode;
    }

    /**
     * Needed by JAXB for unmarshalling; it leaves both fields null.
     */
    protected PreAuthCancellationRequest() {}

    public PreAuthCancellationRequest(ViiConfig config, String cardNumber, String preAuthCode) {
        super(config,"PreAuthCancellation");

        this.cardNumber = cardNumber;
        this.preAuthCode = preAuthCode;
    }
}
