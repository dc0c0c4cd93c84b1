package jpos.voucher.vii;

import java.sql.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a CheckBalance response from the VII protocol
 */
@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckBalanceResponse extends Response {
	/** Voucher card number */
	@XmlElement(name = "CardNumber")
	private String cardNumber;
	
	/** Card serial number */
	@XmlElement(name = "SerialNumber")
	private String serialNumber;
	
	/** Available balance at time of enquiry */
	@XmlElement(name = "AvailableBalance")
	private String availableBalance;
	
	/** Current account balance */
	@XmlElement(name = "CurrentBalance")
	private String currentBalance;

	/** Card issuance date */
	@XmlElement(name = "IssuanceDate")
	private String issuanceDate;
	
	/** Card expiry date */
	@XmlElement(name = "ExpiryDate")
	private String expiryDate;
	
	/** Card status identifier */
	@XmlElement(name = "CardStatusId")
	private String cardStatusId;
	
	/** Authorisation code */
	@XmlElement(name = "AuthCode")
	private String authCode;

	public String getCardNumber() {
		return cardNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Double.valueOf throws NullPointerException if the element was absent and
	 * NumberFormatException if its text is not a number.
	 */
	public double getAvailableBalance() {
		return Double.valueOf(availableBalance);
	}

	/**
	 * Same failure cases as getAvailableBalance.
	 */
	public double getCurrentBalance() {
		return Double.valueOf(currentBalance);
	}

	/**
	 * Parsed from the stored element text by the inherited parseDate on every call.
	 */
	public Date getIssuanceDate() {
		return parseDate(issuanceDate);
	}

	public Date getExpiryDate() {
		return parseDate(expiryDate);
	}

	public String getCardStatusId() {
		return cardStatusId;
	}

	public String getAuthCode() {
		return authCode;
	}
}
