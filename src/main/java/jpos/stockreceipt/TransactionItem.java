/*
 * Holds one line of a stock transaction for JAXB: barcode, SKU index, quantity, previously
 * received quantity, a label flag and a current received quantity, mapped through field access.
 */
package jpos.stockreceipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionItem {
	@XmlElement(name="Barcode")
	String barcode;
	
	@XmlElement(name="Skuidx")
	long skuidx;
	
	@XmlElement(name="Qty")
	double qty;
	
	/**
	 * The Java field is prevReceivedQty, but the XML element is named ReceivedQty.
	 */
	@XmlElement(name="ReceivedQty")
	double prevReceivedQty;
	
	/**
	 * A boxed Boolean, so it stays null when the element is absent, while the primitive fields
	 * stay 0.
	 */
	@XmlElement(name="PrintLabel")
	Boolean printLabel;
	
	/**
	 * Has no annotation, but FIELD access still binds every non-static, non-transient field, so
	 * JAXB maps this one under its field name.
	 */
	double currReceivedQty;


	public Boolean getPrintLabel() {
		return printLabel;
	}

	public void setPrintLabel(Boolean printLabel) {
		this.printLabel = printLabel;
	}

	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public long getSkuidx() {
		return skuidx;
	}
	public void setSkuidx(long skuidx) {
		this.skuidx = skuidx;
	}
	public double getQty() {
		return qty;
	}
	public void setQty(double qty) {
		this.qty = qty;
	}
	public double getPrevReceivedQty() {
		return prevReceivedQty;
	}
	public void setPrevReceivedQty(double prevReceivedQty) {
		this.prevReceivedQty = prevReceivedQty;
	}
	public double getCurrReceivedQty() {
		return currReceivedQty;
	}
	public void setCurrReceivedQty(double currReceivedQty) {
		this.currReceivedQty = currReceivedQty;
	}
}
