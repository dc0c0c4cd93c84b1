/*
 * Reply to VerifyStore under root Response, adding the StoreId and StoreGroupId elements to the
 * common reply fields; both are read-only.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyStoreResponse extends Response {
    @XmlElement(name = "StoreId")
    private String storeId;

    @XmlElement(name = "StoreGroupId")
    private String storeGroupId;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreGroupId() {
        return storeGroupId;
    }
}
