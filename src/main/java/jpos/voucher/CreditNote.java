/*
 * Looks up one credit note by number in GVCN_MAINT while it is being constructed, then returns the
 * loaded values through the BaseVoucher getters. A failed query is logged, not thrown, so callers
 * must check isIssued before they rely on the amounts. A number with no active type-1 row gives an
 * unissued note with zero amounts and a default expiry date.
 */
package jpos.voucher;

import java.sql.Date;
import java.sql.Timestamp;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class CreditNote extends BaseVoucher {

	private String creditNoteNumber;

	private boolean issued = false;
	/**
	 * -1 means no database row was loaded for this number.
	 */
	private long gvcnidx = -1;
	private double originalAmount = 0;
	private double usedAmount = 0;
	private Date expiryDate = null;
	private Timestamp issuedDate = null;
	private String issuedStore = "";
	private Timestamp lastUsedDate = null;
	private String lastUsedStore = "";
	private boolean posted = false;
	private String currencyIdx = "";
	private String currencyCode = "";

	/**
	 * The constructor runs the database lookup. If it throws, the error is logged and the object
	 * keeps the values loadDetails had already reset.
	 */
	public CreditNote(String creditNoteNumber) {
		this.creditNoteNumber = creditNoteNumber;
		try {
			loadDetails();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	@Override
	public String getNumber() {
		return creditNoteNumber;
	}

	@Override
	public boolean isIssued() {
		return issued;
	}

	@Override
	public long getGvcnidx() {
		return gvcnidx;
	}

	@Override
	public Date getExpiryDate() {
		return expiryDate;
	}

	@Override
	public double getOriginalAmount() {
		return originalAmount;
	}

	@Override
	public double getUsedAmount() {
		return usedAmount;
	}

	@Override
	public double getAvailableAmount() {
		return originalAmount - usedAmount;
	}

	@Override
	protected void loadDetails() throws Exception {
		// Resetting first means a reload, or a query that fails part-way, leaves no values from an
		// earlier number.
		originalAmount = 0d;
		usedAmount = 0d;
		issued = false;
		expiryDate = null;
		gvcnidx = -1;
		issuedDate = null;
		issuedStore = "";
		lastUsedDate = null;
		lastUsedStore = "";
		posted = false;

		// Only rows with TYPE 1 and ACTIVE 1 match. The LEFT JOINs keep the row when the store or
		// currency reference is missing, and those names then come back null.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT G.GVCNIDX, COALESCE(G.AMT,0), COALESCE(G.USED_AMT,0), "
						+ "G.EXPIRY_DATE, G.ISSUED_DATE, ISS_W.NAME, G.LAST_REDEEMED_DATE, "
						+ "RED_W.NAME, COALESCE(G.POSTED,0),G.CURRENCY_IDX, CURR.CODE AS CURRENCY_CODE "
						+ "FROM GVCN_MAINT G "
						+ "LEFT JOIN REFCODE ISS_W ON G.ISSUED_WIDX = ISS_W.RCIDX "
						+ "LEFT JOIN REFCODE RED_W ON G.LAST_REDEEMED_WIDX = RED_W.RCIDX "
						+ "LEFT JOIN REFCODE CURR ON G.CURRENCY_IDX = CURR.RCIDX "
						+ "WHERE G.\"TYPE\" = 1 AND G.\"ACTIVE\" = 1 AND G.NUM = "
						+ PosUtils.StringToSqlString(creditNoteNumber));) {
			// Only the first matching row is read.
			if (sql.next()) {
				// Finding a row is all it takes for the note to count as issued, whatever its
				// balance or expiry.
				issued = true;

				gvcnidx = sql.getLong(1);
				originalAmount = sql.getDouble(2);
				usedAmount = sql.getDouble(3);

				expiryDate = sql.getDate(4);

				issuedDate = sql.getTimestamp(5);
				issuedStore = sql.getString(6);

				lastUsedDate = sql.getTimestamp(7);
				lastUsedStore = sql.getString(8);

				posted = sql.getBoolean(9);
				// Null currency columns become empty strings, so the getters never return null for
				// them.
				currencyIdx = sql.getString("CURRENCY_IDX") == null ? "" : sql.getString("CURRENCY_IDX");
				currencyCode = sql.getString("CURRENCY_CODE") == null ? "" : sql.getString("CURRENCY_CODE");
			} else {
				// Not found: both amounts are zero, so getAvailableAmount returns 0.
				issued = false;
				gvcnidx = -1;
				originalAmount = 0d;
				usedAmount = 0d;

				// Get the default expiry date
				expiryDate = PosUtils.calcExpiryDate(SP.sParams.nCreditNoteExpiryMonths);
			}
		} catch (Exception e) {
			// Rethrown to the constructor, which logs it.
			throw e;
		}
	}

	@Override
	public Timestamp getIssuedDate() {
		return issuedDate;
	}

	@Override
	public String getIssuedStore() {
		return issuedStore;
	}

	@Override
	public Timestamp getLastUsedDate() {
		return lastUsedDate;
	}

	@Override
	public String getLastUsedStore() {
		return lastUsedStore;
	}

	@Override
	public boolean isPosted() {
		return posted;
	}

	@Override
	public String getCurrencyIdx() {
		return currencyIdx;
	}

	@Override
	public String getCurrencyCode() {
		return currencyCode;
	}

	@Override
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
