/*
 * Carton line that also records which stock transaction it belongs to, by index, type and number,
 * serialised as TranIdx, TranType and TranNumber elements. Carton groups and labels its lines by
 * these values, while the inherited fields hold the barcode and quantities.
 */
package jpos.stockreceipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CartonItem extends TransactionItem {
    @XmlElement (name = "TranIdx")
    long tranIdx;
    @XmlElement (name = "TranType")
    String tranType;
    @XmlElement (name = "TranNumber")
    String tranNumber;

    public long getTranIdx() {
        return tranIdx;
    }
    public void setTranIdx(long tranIdx) {
        this.tranIdx = tranIdx;
    }

    public String getTranNumber() {
        return tranNumber;
    }
    public void setTranNumber(String tranNumber) {
        this.tranNumber = tranNumber;
    }

    public String getTranType() {
        return tranType;
    }
    public void setTranType(String tranType) {
        this.tranType = tranType;
    }
}
