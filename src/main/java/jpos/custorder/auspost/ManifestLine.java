/*
 * Holds one row of the manifest list shown by ReprintManifestTableModel: a manifest's carrier, id,
 * display date and a selection flag. The model fills it from a query row and reads it back by
 * column, and checkbox edits write only the flag.
 */
package jpos.custorder.auspost;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ManifestLine {

	private String carrierIdx;
	private String carrierName;
	/**
	 * Starts false and populate never sets it, so here it is the checkbox state in the table, not
	 * a stored status.
	 */
	private boolean manifested = false;
	private String manifestId;
	private String manifestDate;
	
	public ManifestLine() { }
	
	public String getCarrierIdx() {
		return carrierIdx;
	}
	
	public void setCarrierIdx(String value) {
		this.carrierIdx = value;
	}
	
	public String getCarrierName() {
		return carrierName;
	}
	
	public void setCarrierName(String value) {
		this.carrierName = value;
	}
	
	public String getManifestId() {
		return manifestId;
	}
	
	public void setManifestId(String value) {
		this.manifestId = value;
	}
	
	public String getManifestDate() {
		return manifestDate;
	}
	
	/**
	 * Accepts a timestamp with a one- or two-digit fraction of a second. A value ending ':09.5'
	 * fails the first pattern and parses on the retry. The stored text drops seconds and fraction,
	 * and any other shape throws from the retry.
	 */
	public void setManifestDate(String value) {
		DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS");
		DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
		LocalDateTime dateTime = null;
		String outputString = "";
		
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
		manifestDate = outputString;
	}
	
	public boolean isManifested() {
		return this.manifested;
	}
	
	public void setIsManifested(boolean value) {
		this.manifested = value;
	}
	
}
