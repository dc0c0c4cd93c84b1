/*
 * Reads the store's gift voucher setup, a type reference and a SKU, from GIFTVOUCHER_STORE_SETUP
 * once, at construction. GvNumber is never assigned here and stays -1.
 */
package jpos.voucher;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class CreditNoteGiftVoucher {
	private String GvType = "";
	private String GvSKU = "";
	private long GvNumber = -1;

	public CreditNoteGiftVoucher() {
		populateSetupData();
	}

	public long getGvNumber() {
		return GvNumber;
	}

	public String getGvType() {
		return GvType;
	}

	public String getGvSku() {
		return GvSKU;
	}

	public boolean isSetup() {
		if (GvType == "" && GvSKU == "") {
			return false;
		} else {
			return true;
		}
	}

	private void populateSetupData() {
		try {
			SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT GVTYPE_RCIDX, GV_SKUIDX FROM GIFTVOUCHER_STORE_SETUP");

			// Only the first row is read. With no row or a query error, both values stay empty and
			// the error is logged.
			if (sql.next()) {
				GvType = sql.getString(1);
				GvSKU = sql.getString(2);
			}

		} catch (Exception ex) {

			PosUtils.logError(ex);
		}
	}
}
