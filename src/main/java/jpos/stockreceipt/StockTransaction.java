/*
 * Holds the header of a stock transaction for JAXB: its type, index and number, and its source
 * with the source's index, each mapped to a named XML element.
 */
package jpos.stockreceipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * FIELD access binds the fields directly, so the mix of Get and get accessor names has no effect
 * on the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StockTransaction {
	@XmlElement(name="TranType")
	String tranType;

	/**
	 * A primitive long, so it stays 0 when the element is absent on unmarshalling.
	 */
	@XmlElement(name="TranIdx")
	long tranIdx;

	@XmlElement(name="TranNumber")
	String tranNum;

	@XmlElement(name="From")
	String from;

	@XmlElement(name="FromIdx")
	long fromIdx;

	public String GetTranType() 
	{
		return tranType;
	}
	public void setTranType(String tranType) 
	{
		this.tranType = tranType;
	}
	public long GetTranIdx() {
		return tranIdx;
	}
	public void setTranIdx(long tranIdx) 
	{
		this.tranIdx = tranIdx;
	}
	public String GetTranNum() 
	{
		return tranNum;
	}
	public void setTranNum(String tranNum) 
	{
		this.tranNum = tranNum;
	}
	public String GetFrom() 
	{
		return from;
	}
	public void setFrom(String from) 
	{
		this.from = from;
	}
	public long getFromIdx() {
		return fromIdx;
	}
	public void setFromIdx(long fromIdx) 
	{
		this.fromIdx = fromIdx;
	}
}
