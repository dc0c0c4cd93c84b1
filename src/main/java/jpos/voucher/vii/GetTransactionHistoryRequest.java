/*
 * Holds a paged transaction-history query as strings bound to XML elements. The constructor turns
 * its typed arguments into text, and the getters parse that text back.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetTransactionHistoryRequest extends Request {
	@XmlElement(name = "CardNumber")
	private String cardNumber;
	
	@XmlElement(name = "PIN")
	private String pin;
	
	@XmlElement(name = "PageNumber")
	private String pageNumber;
	
	@XmlElement(name = "ResultsPerPage")
	private String resultsPerPage;
	
	@XmlElement(name = "NewestFirst")
	private String newestFirst;
	
	public String getCardNumber() {
		return cardNumber;
	}

	public String getPIN() {
		return pin;
	}

	/**
	 * A missing or non-numeric page number gives 0 instead of an exception: Integer.parseInt
	 * throws NumberFormatException for both null and "abc", and the catch turns each into 0.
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
	 * Null means no page size was sent; a non-numeric value is also returned as null.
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
	
	public boolean isNewestFirst() {
		return "1".equals(newestFirst);
	}

	protected GetTransactionHistoryRequest() {}
	
	public GetTransactionHistoryRequest(ViiConfig config, String cardNumber, String pin,
			Integer resultsPerPage, boolean newestFirst, int pageNumber) {
		super(config, "GetTransactionHistory");
		this.cardNumber = cardNumber;
		this.pin = pin;
		this.pageNumber = String.valueOf(pageNumber);
		this.resultsPerPage = (resultsPerPage != null) ? String.valueOf(resultsPerPage) : null;
		// Written as "1" or "0" to match isNewestFirst, which treats any value other than "1" as
		// false.
		this.newestFirst = newestFirst ? "1" : "0";
	}
}
