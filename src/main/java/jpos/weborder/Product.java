/*
 * Holds one product line of a web order as a JAXB-bound object whose fields map straight to named
 * XML elements. The accessors only read and write those fields. getStyleClrSizeDisplay joins
 * productCode, productDescription, clrCode and sizeVal into one space-separated label.
 */
package jpos.weborder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import jpos.StringUtils;

/**
 * Field access makes JAXB bind the annotated fields directly, so the getters and setters,
 * including the derived label, play no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {
	@XmlElement(name="ProductCode")
	String productCode;
	@XmlElement(name="ProductDescription")
	String productDescription;
	@XmlElement(name="ClrCode")
	String clrCode;
	@XmlElement(name="ClrDescription")
	String clrDescription;
	@XmlElement(name="SizeVal")
	String sizeVal;
	/**
	 * Numeric elements missing from the XML leave these fields at their default of zero.
	 */
	@XmlElement(name="Price")
	double price;
	@XmlElement(name="Qty")
	double qty;
	@XmlElement(name="PackedQty")
	double packedQty;
	@XmlElement(name="DespatchedQty")
	double despatchedQty;
	@XmlElement(name="PickRun")
	String pickRun;
	@XmlElement(name="Skuidx")
	long skuidx;
	@XmlElement(name="Status")
	String status;
	/**
	 * Bound through the enum, so the element text must match a WebOrderStatus constant name such
	 * as Imported.
	 */
	@XmlElement(name="StatusNumber")
	WebOrderStatus statusNumber;
	
	
	public WebOrderStatus getStatusNumber() {
		return statusNumber;
	}
	public void setStatusNumber(WebOrderStatus statusNumber) {
		this.statusNumber = statusNumber;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getSkuidx() {
		return skuidx;
	}
	public void setSkuidx(long skuidx) {
		this.skuidx = skuidx;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	
	public String getClrCode() {
		return clrCode;
	}
	public void setClrCode(String clrCode) {
		this.clrCode = clrCode;
	}
	public String getClrDescription() {
		return clrDescription;
	}
	public void setClrDescription(String clrDescription) {
		this.clrDescription = clrDescription;
	}
	public String getSizeVal() {
		return sizeVal;
	}
	public void setSizeVal(String sizeVal) {
		this.sizeVal = sizeVal;
	}
	public String getProductDescription() {
		return productDescription;
	}
	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}
	
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public double getQty() {
		return qty;
	}
	public void setQty(double qty) {
		this.qty = qty;
	}
	public double getPackedQty() {
		return packedQty;
	}
	public void setPackedQty(double packedQty) {
		this.packedQty = packedQty;
	}
	public double getDespatchedQty() {
		return despatchedQty;
	}
	public void setDespatchedQty(double despatchedQty) {
		this.despatchedQty = despatchedQty;
	}

	
	public String getPickRun() {
		return pickRun;
	}
	public void setPickRun(String pickRun) {
		this.pickRun = pickRun;
	}
	/**
	 * Starts from productCode, which must not be null or the StringBuilder constructor throws.
	 * Each later part is added with a leading space only when it is neither null nor empty, and
	 * clrDescription is never included. For example, code A1 with an empty description, clrCode
	 * RED and sizeVal 10 gives A1 RED 10.
	 */
	public String getStyleClrSizeDisplay() {
		StringBuilder s = new StringBuilder(productCode);
		if(!StringUtils.isNullOrEmpty(productDescription)) {
			s.append(" " + productDescription);
		}
		if(!StringUtils.isNullOrEmpty(clrCode)) {
			s.append(" " + clrCode);
		}
		if(!StringUtils.isNullOrEmpty(sizeVal)) {
			s.append(" " + sizeVal);
		}
		return s.toString();
	}
	
}
