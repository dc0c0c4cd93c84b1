/*
 * Binds the cancellation reply, which echoes back the card number and pre-auth code as strings.
 * The public no-argument constructor lets JAXB instantiate it.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreAuthCancellationResponse extends Response {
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

    public PreAuthCancellationResponse() {

    }
}
