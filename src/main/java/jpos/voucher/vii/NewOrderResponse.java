/*
 * Binds the Response element returned for a new order, reading back the source reference, the
 * order number, an activation PIN and the quantity ordered. All values stay the raw strings from
 * the XML.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class NewOrderResponse extends Response {
    @XmlElement(name = "SourceReference")
    public String sourceReference;

    @XmlElement(name = "ViiOrderNumber")
    public String viiOrderNumber;

    @XmlElement(name = "ActivationPin")
    public String activationPin;

    @XmlElement(name = "QuantityOrdered")
    public String quantityOrdered;

    public String getSourceReference() {
        return this.sourceReference;
    }

    public String getViiOrderNumber() {
        return this.viiOrderNumber;
    }

    public String getActivationPin() {
        return this.activationPin;
    }

    public String getQuantityOrdered() {
        return this.quantityOrdered;
    }

    /**
     * Public no-argument constructor that lets JAXB create the object when unmarshalling.
     */
    public NewOrderResponse() {

    }
}
