package jpos.voucher.vii;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a GetTransactionHistory response from the VII protocol
 */
@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetTransactionHistoryResponse extends Response {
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
	
	/** Opening account balance */
	@XmlElement(name = "OpeningBalance")
	private String openingBalance;
	
	/** Card issuance date */
	@XmlElement(name = "IssuanceDate")
	private String issuanceDate;
	
	/** Card expiry date */
	@XmlElement(name = "ExpiryDate")
	private String expiryDate;
	
	/** Card status identifier */
	@XmlElement(name = "CardStatusId")
	private String cardStatusId;

	/** The results page number */
	@XmlElement(name = "PageNumber")
	private String pageNumber;
	
	/** The number of results per page */
	@XmlElement(name = "ResultsPerPage")
	private String resultsPerPage;
	
	/** Output in newest transaction first order, older transactions last */
	@XmlElement(name = "NewestFirst")
	private String newestFirst;
	
	/** Transactions regarding this card */
	@XmlElementWrapper(name = "TransactionHistory")
	@XmlElement(name = "Transaction")
	private ArrayList<TransactionElement> transactions;

	public String getCardNumber() {
		return cardNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Unlike CheckBalanceResponse, balances and dates here are returned as raw element text,
	 * unparsed.
	 */
	public String getAvailableBalance() {
		return availableBalance;
	}

	public String getCurrentBalance() {
		return currentBalance;
	}

	public String getOpeningBalance() {
		return openingBalance;
	}

	public String getIssuanceDate() {
		return issuanceDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getCardStatusId() {
		return cardStatusId;
	}
	
	/**
	 * A missing or non-numeric page number reads as 0, matching the request class.
	 */
	public int getPageNumber() {
		try {
			return Integer.parseInt(pageNumber);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Returns null when the element is absent or not a number.
	 */
	public Integer getResultsPerPage() {
		if (resultsPerPage == null)
			return null;
		
		try {
			return Integer.parseInt(resultsPerPage);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Only the exact text "1" means newest first.
	 */
	public boolean isNewestFirst() {
		return "1".equals(newestFirst);
	}

	/**
	 * Returns the field itself, not a copy, so changes by the caller show in this response. It is
	 * null when the TransactionHistory wrapper element is missing.
	 */
	public ArrayList<TransactionElement> getTransactions() {
		return transactions;
	}
}
