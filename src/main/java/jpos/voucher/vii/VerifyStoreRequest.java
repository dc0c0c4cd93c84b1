/*
 * VerifyStore request under root Request that sends the configured StoreGroupId alongside the
 * store and credential elements from the base class.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyStoreRequest extends Request {
    @XmlElement(name = "StoreGroupId")
    private String storeGroupId;

    public String getStoreGroupId() {
        return storeGroupId;
    }

    //Required for JAXB
    protected VerifyStoreRequest() {
    }

    public VerifyStoreRequest(ViiConfig config) {
        super(config, "VerifyStore");
        // The group ID is copied at construction, so a null config fails here rather than at send
        // time.
        this.storeGroupId = config.getStoreGroupId();
    }
}
