/*
 * Holds one not-yet-manifested shipment row for ShipmentTableModel: shipment, carrier and freight
 * option identifiers, corder number, connote, carrier name, display date and a selection flag. The
 * model sets the fields from a query row and reads them back by column. Afterwards only the flag
 * changes, through the checkbox column.
 */
package jpos.custorder.auspost;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ShipmentLine {
	
	private String shipmentId;
	private String carrierIdx;
	private String freightOptionIdx;
	/**
	 * Defaults to false. It is the checkbox selection that ShipmentTable.getSelectedShipmentId
	 * reads, not a stored status.
	 */
	private boolean manifested = false;
	private String connote;
	private String corderNum;
	private String carrierName;
	private String shipmentDate;
	
	public ShipmentLine() { }
	
	public String getShipmentId() {
		return this.shipmentId;
	}
	
	public void setShipmentId(String value) {
		this.shipmentId = value;
	}
	
	public String getCarrierIdx() {
		return this.carrierIdx;
	}
	
	public void setCarrierIdx(String value) {
		this.carrierIdx = value;
	}
	
	public String getFreightOptionIdx() {
		return this.freightOptionIdx;
	}
	
	public void setFreightOptionIdx(String value) {
		this.freightOptionIdx = value;
	}
	
	public String getCarrierName() {
		return this.carrierName;
	}
	
	public void setCarrierName(String value) {
		this.carrierName = value;
	}
	
	public String getConnoteNumber() {
		return this.connote;
	}
	
	public void setConnoteNumber(String value) {
		this.connote = value;
	}
	
	public String getShipmentDate() {
		return shipmentDate;
	}
	
	/**
	 * Turns a timestamp with a one- or two-digit fraction of a second into day/month/year
	 * hours:minutes. A value ending ':09.5' fails the first pattern, parses on the retry and loses
	 * its seconds. Any other shape throws from the retry.
	 */
	public void setShipmentDate(String value) {
		DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS");
		DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
		LocalDateTime dateTime = null;
		String outputString= "";
		
		try {
			dateTime = LocalDateTime.parse(value, inputFormatter);
			} catch (DateTimeParseException e) {
				/**
				 * if the fraction of a second does not have two digits, retry with a single-digit fraction
				 */
				inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
				dateTime = LocalDateTime.parse(value, inputFormatter);
			}
		
		outputString = dateTime.format(outputFormatter);
		this.shipmentDate = outputString;
	}
	
	public String getCorderNumber() {
		return this.corderNum;
	}
	
	public void setCorderNumber(String value) {
		this.corderNum = value;
	}
	
	public boolean isManifested() {
		return this.manifested;
	}
	
	public void setIsManifested(boolean value) {
		this.manifested = value;
	}
}
