package jpos.voucher.vii;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a Load request for the VII protocol
 */
@XmlRootElement(name = "Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoadRequest extends Request {
	/**
	 * isOffline tests only for a non-null value, so this text is what marks a request as offline.
	 */
	private static final String OFFLINE_TAG = "10";

	/** Voucher card number */
	@XmlElement(name = "CardNumber")
	private String cardNumber;
	
	/** The amount to load */
	@XmlElement(name = "Amount")
	private String amount;
	
	/** Merchant's external reference */
	@XmlElement(name = "ExternalReference")
	private String externalReference;
	
	/** Merchant's stan number for the transaction */
	@XmlElement(name = "Stan")
	private String stan;
	
	/** Date of transaction */
	@XmlElement(name = "TransactionDate")
	private String transactionDate;
	
	/** Time of transaction */
	@XmlElement(name = "TransactionTime")
	private String transactionTime;
	
	/** Flags offline auth request */
	@XmlElement(name = "Offline")
	private String offline;
	
	public String getCardNumber() {
		return cardNumber;
	}

	public String getAmount() {
		return amount;
	}
	
	public String getExternalReference() {
		return externalReference;
	}
	
	public String getStan() {
		return stan;
	}
	
	public void setStan(String stan) {
		this.stan = stan;
	}
	
	public String getTransactionDate() {
		return transactionDate;
	}
	
	public String getTransactionTime() {
		return transactionTime;
	}
	
	/**
	 * Formats use the JVM default time zone; for example, 14:07:09 becomes "140709". New
	 * formatters are made on each call because SimpleDateFormat is not thread-safe.
	 */
	public void setTransactionDateTime(Date date) {
		transactionDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
		transactionTime = new SimpleDateFormat("HHmmss").format(date);
	}

	public boolean isOffline() {
		return offline != null;
	}
	
	/**
	 * False sets the field to null, so the Offline element is omitted rather than sent empty.
	 */
	public void setOffline(boolean offline) {
		if (offline)
			this.offline = OFFLINE_TAG;
		else
			this.offline = null;
	}
	
	protected LoadRequest() {}
	
	public LoadRequest(ViiConfig config, String cardNumber, double amount, String reference) {
		super(config, "Load");
		this.cardNumber = cardNumber;
		this.amount = formatAmount(amount);
		this.externalReference = reference;
	}
	
	/** Serialises this request flagged offline with a random transaction id, to use as a retry template */
	public String generateRetryTemplate() throws JAXBException {
		// The id and offline flag are saved so the finally block restores them even if serialise
		// throws. Another thread using this request during the call would see the template values.
		String tempTransactionId = getTransactionId();
		boolean tempOffline = isOffline();
		
		try {
			// Each call produces a different transaction id.
			setTransactionId(UUID.randomUUID().toString());
			setOffline(true);
			return serialise(false);
		}
		finally {
			setTransactionId(tempTransactionId);
			setOffline(tempOffline);
		}
	}
}
