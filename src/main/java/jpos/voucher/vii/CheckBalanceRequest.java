/*
 * Carries a card number and PIN as the CardNumber and PIN elements of an XML Request root, passing
 * the config and the operation name CheckBalance to the Request superclass.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a CheckBalance request for the VII protocol
 */
@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckBalanceRequest extends Request {
	/** Voucher card number */
	@XmlElement(name = "CardNumber")
	private String cardNumber;
	
	/** PIN authorising the transaction */
	@XmlElement(name = "PIN")
	private String pin;
	
	public String getCardNumber() {
		return cardNumber;
	}

	public String getPin() {
		return pin;
	}

	/**
	 * No-argument constructor for JAXB unmarshalling; it leaves both fields null.
	 */
	protected CheckBalanceRequest() {}
	
	public CheckBalanceRequest(ViiConfig config, String cardNumber, String pin) {
		super(config, "CheckBalance");
		this.cardNumber = cardNumber;
		this.pin = pin;
	}
}
