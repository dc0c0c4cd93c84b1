/*
 * Request of type Undo, marshalled under root Request, that names a card number and the viiTranId
 * of an earlier transaction to reverse.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class UndoRequest extends Request
{
    @XmlElement(name = "viiTranIdToUndo")
    private String undoTransactionId;

    @XmlElement(name = "CardNumber")
    private String cardNumber;

    public String getUndoTransactionId()
    {
        return undoTransactionId;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    //Required by JAXB
    protected UndoRequest()
    {
    }

    public UndoRequest(ViiConfig config, String cardNumber, String undoTransactionId)
    {
        // The undo request still gets its own fresh viiTranId from the base constructor, separate
        // from undoTransactionId.
        super(config, "Undo");
        this.undoTransactionId = undoTransactionId;
        this.cardNumber = cardNumber;
    }
}
