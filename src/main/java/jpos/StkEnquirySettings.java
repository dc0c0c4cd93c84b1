/*
 * Holds the stock enquiry display options: which warehouse columns to show, the sort order and an
 * optional reference group. The constructor reads them from SP.sParams.sStockEnqSetup, an
 * @-separated string. When a reference group index is set, it also looks up that group's column
 * and name in the database. The getters then only read the stored values.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import jpos.basscom.utils.Utils;

public class StkEnquirySettings {
	public enum SortBy {
		WHSE_CODE, WHSE_NAME, WHSE_REF, TOTAL_STOCK
	}

	private boolean showWhseCode = true;
	private boolean showWhseName = false;
	private boolean showWhseRef = false;
	private String whseRefCol = "";
	private String whseRefGroup = "REF1";
	private long whseRefRgidx = 0;
	public SortBy sortBy = SortBy.TOTAL_STOCK;

	public StkEnquirySettings() {
		loadSettings();
	}

	/**
	 * The fields are reset first, so a string that is empty or has fewer than five tokens leaves
	 * these defaults; in that case sortBy keeps its initial TOTAL_STOCK.
	 */
	private void loadSettings() {
		showWhseCode = true;
		showWhseName = false;
		showWhseRef = false;
		whseRefRgidx = 0;
		whseRefCol = "REF1";
		whseRefGroup = "";
		if (SP.sParams.sStockEnqSetup != null && SP.sParams.sStockEnqSetup.length() > 0) {
			Vector<String> settings = new Vector<String>();
			int tokenCount = Utils.stringTokenize(SP.sParams.sStockEnqSetup, "@", settings);
			if (tokenCount >= 5) {
				showWhseCode = PosUtils.booleanVal(settings.elementAt(0));  
				showWhseName = PosUtils.booleanVal(settings.elementAt(1));
				showWhseRef = PosUtils.booleanVal(settings.elementAt(2));
				whseRefRgidx = PosUtils.longVal(settings.elementAt(3));
				// The fifth token selects the order: 1 gives WHSE_CODE, 2 WHSE_NAME, 3 WHSE_REF,
				// and any other value, such as 0 or 9, gives TOTAL_STOCK.
				switch (PosUtils.intVal(settings.elementAt(4))) {
				case 1: sortBy = SortBy.WHSE_CODE; break;
				case 2: sortBy = SortBy.WHSE_NAME; break;
				case 3: sortBy = SortBy.WHSE_REF; break;
				default: sortBy = SortBy.TOTAL_STOCK; break;
				}
				//default sort is by TOTAL_STOCK
				if (whseRefRgidx != 0) {
					
					// look up the reference column and group name for the configured group
					try (
							PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT A.COLNAME, G.L_NAME FROM REFTBLALL A, REFGRP G WHERE A.TBLIDX = 18 AND A.RGIDX = ? AND A.RGIDX = G.RGIDX");
					) {
						stmt.setLong(1, whseRefRgidx);
						try (ResultSet r = stmt.executeQuery()) {
							// Only the first row is used. With no row, or when the query fails and
							// the error is logged, the column stays REF1 and the group stays
							// empty.
							if (r.next()){
								whseRefCol = r.getString(1);
								whseRefGroup = r.getString(2);
							}
						}
					} catch(Exception ex) {
						PosUtils.logError(ex);
					}
				}
			}
		}
	}
	
	public boolean isShowWhseCode() {
		return showWhseCode;
	}

	public boolean isShowWhseName() {
		return showWhseName;
	}

	public boolean isShowWhseRef() {
		return showWhseRef;
	}

	public SortBy getSortBy() {
		return sortBy;
	}

	public String getWhseRefGroup() {
		return whseRefGroup;
	}
	
	public long getwhseRefRgidx() {
		return whseRefRgidx;
	}
	public String getWhseRefCol() {
		return whseRefCol;
	}

}
