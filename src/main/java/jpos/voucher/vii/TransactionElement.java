/*
 * Maps a Transaction XML element with six string children, from receipt number to store name, for
 * JAXB; amount, balance and date stay as raw text. The class has no accessors, so only JAXB reads
 * or fills its fields.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionElement
{
	@XmlElement(name = "ReceiptNumber")
	private String receiptNumber;
	@XmlElement(name = "TransactionType")
	private String transactionType;
	@XmlElement(name = "Amount")
	private String amount;
	@XmlElement(name = "Balance")
	private String balance;
	@XmlElement(name = "Date")
	private String date;
	@XmlElement(name = "StoreName")
	private String storeName;
}
