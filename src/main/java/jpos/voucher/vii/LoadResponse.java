package jpos.voucher.vii;

import java.sql.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a Load response for the VII protocol
 */
@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoadResponse extends Response {
	/** Voucher card number */
	@XmlElement(name = "CardNumber")
	private String cardNumber;
	
	/** The amount of the transaction */
	@XmlElement(name = "Amount")
	private String amount;
	
	/** The external reference of the transaction */
	@XmlElement(name = "ExternalReference")
	private String externalReference;
	
	/** Available balance at time of enquiry */
	@XmlElement(name = "AvailableBalance")
	private String availableBalance;
	
	/** Current account balance */
	@XmlElement(name = "CurrentBalance")
	private String currentBalance;
	
	/** Unique transaction reference for this transaction */
	@XmlElement(name = "viiReceiptNumber")
	private String receiptNumber;
	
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
	
	/**
	 * Throws if Amount is absent or not numeric.
	 */
	public double getAmount() {
		return Double.valueOf(amount);
	}

	public String getExternalReference() {
		return externalReference;
	}
	
	/**
	 * Read from the viiReceiptNumber element. XML names are case-sensitive, so the lower-case
	 * spelling must match the response.
	 */
	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * Throws if AvailableBalance is absent or not numeric.
	 */
	public double getAvailableBalance() {
		return Double.valueOf(availableBalance);
	}

	/**
	 * Returned as raw text, unlike getAvailableBalance, so a missing value comes back as null
	 * instead of throwing.
	 */
	public String getCurrentBalance() {
		return currentBalance;
	}

	/**
	 * Parsed from the stored text by the inherited parseDate on every call.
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
