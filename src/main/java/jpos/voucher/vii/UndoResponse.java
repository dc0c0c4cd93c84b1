/*
 * Reply to an Undo request under root Response. To the common reply fields it adds the undone
 * transaction's ID, the card number and an auth code, all exposed read-only.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class UndoResponse extends Response
{
    @XmlElement(name = "viiTranIdToUndo")
    private String undoTransactionId;

    @XmlElement(name = "CardNumber")
    private String cardNumber;

    @XmlElement(name = "AuthCode")
    private String authCode;

    public String getUndoTransactionId()
    {
        return undoTransactionId;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    public String getAuthCode()
    {
        return authCode;
    }
}
