package jpos.voucher;

import java.sql.Date;
import java.sql.Timestamp;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

/**
 * The Voucher class represents vouchers stored and administered 'in-store' i.e. non-gateway, vouchers.
 */

public class Voucher extends BaseVoucher {

	private VoucherType voucherType;
	private String voucherNumber;
	private String externalNumber;
	private String encryptPin;

	private boolean issued = false;
	private long gvcnidx = -1;
	private double originalAmount = 0.0;
	private double usedAmount = 0.0;
	private Date expiryDate = null;
	private Timestamp issuedDate = null;
	private String issuedStore = "";
	private Timestamp lastUsedDate = null;
	private String lastUsedStore = "";
	private boolean posted = false;
	private String currencyIdx = "";
	private String currencyCode = "";

	// ================================================
	// Create a new Voucher
	// ================================================
	public Voucher(VoucherType voucherType, String voucherNumber) {
		// Loads from the database straight away. With no voucher type the error is logged and the
		// defaults remain: not issued, gvcnidx -1 and zero amounts.
		this.voucherType = voucherType;
		this.voucherNumber = voucherNumber;
		try {
			loadDetails();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	// ================================================
	// Get the type of voucher
	// ================================================
	public VoucherType getVoucherType() {
		return voucherType;
	}

	// ================================================
	// Get the voucher number
	// ================================================
	@Override
	public String getNumber() {
		return voucherNumber;
	}

	public String getDisplayNumber() {
		// Shows the external number when one is stored, otherwise the internal number.
		return StringUtils.nullOrEmptyToValue(externalNumber, voucherNumber);
	}

	// ================================================
	// Verify the pin for the voucher
	// ================================================
	public boolean verifyPin(String pin) {
		// The stored pin is decrypted on every call, and a null argument throws.
		return pin.equals(VoucherUtils.decryptPin(encryptPin));
	}

	// ================================================
	// Determine if the selected voucher number has been issued
	// ================================================
	@Override
	public boolean isIssued() {
		return issued;
	}

	// ====================================================================
	// Get the GVCNIDX for the selected voucher
	// This will only return a valid voucher if the card has already been
	// issued in the store and is in the local database.
	// Gateway vouchers will always return -1.
	// ====================================================================
	@Override
	public long getGvcnidx() {
		return gvcnidx;
	}

	// ================================================
	// Get the expiry date for the voucher
	// ================================================
	@Override
	public Date getExpiryDate() {
		return expiryDate;
	}

	// ================================================
	// Get the original amount issued for the voucher
	// ================================================
	@Override
	public double getOriginalAmount() {
		return originalAmount;
	}

	// ================================================
	// Get the amount already used
	// ================================================
	@Override
	public double getUsedAmount() {
		return usedAmount;
	}

	// ================================================
	// Get the available amount that can be redeemed
	// ================================================
	@Override
	public double getAvailableAmount() {
		return originalAmount - usedAmount;
	}

	// ================================================
	// Load details for the Voucher
	// ================================================
	@Override
	protected void loadDetails() throws Exception {
		// Reset before the lookup so that a reload does not keep amounts, stores or an external
		// number from an earlier load.
		originalAmount = 0.0;
		usedAmount = 0.0;
		issuedStore = "";
		lastUsedStore = "";
		externalNumber = "";

		if (null == voucherType)
			throw new Exception("Voucher Type has not been set");

		// Only active rows of type 0 match. Leading zeros are stripped on both sides, so "000123"
		// finds "123". Missing amounts and posted flags read as 0.
		try {
			// --- Check to see if we can find this voucher in the database ---
			try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT G.GVCNIDX, G.PIN, COALESCE(G.AMT,0), COALESCE(G.USED_AMT,0), G.EXPIRY_DATE, G.ISSUED_DATE, " + "ISS_W.NAME, G.LAST_REDEEMED_DATE, RED_W.NAME, COALESCE(G.POSTED,0), G.EXTERNAL_NUM, " + "G.CURRENCY_IDX, CURR.CODE AS CURRENCY_CODE "
					+ "FROM GVCN_MAINT G " + "LEFT JOIN REFCODE ISS_W ON G.ISSUED_WIDX = ISS_W.RCIDX " + "LEFT JOIN REFCODE RED_W ON G.LAST_REDEEMED_WIDX = RED_W.RCIDX "
					+ "LEFT JOIN REFCODE CURR ON G.CURRENCY_IDX = CURR.RCIDX " + "WHERE G.\"TYPE\" = 0 " + "AND G.\"ACTIVE\" = 1 " + "AND TRIM(LEADING '0' FROM G.NUM) = TRIM(LEADING '0' FROM " + PosUtils.StringToSqlString(voucherNumber)
					+ ")")) {
				// Only the first matching row is read.
				if (sql.next()) {
					issued = true;
					gvcnidx = sql.getLong(1);
					encryptPin = sql.getString(2);
					originalAmount = sql.getDouble(3);
					usedAmount = sql.getDouble(4);
					expiryDate = sql.getDate(5);
					issuedDate = sql.getTimestamp(6);
					issuedStore = sql.getString(7);
					lastUsedDate = sql.getTimestamp(8);
					lastUsedStore = sql.getString(9);
					posted = sql.getBoolean(10);
					// May be null; getDisplayNumber then falls back to the voucher number.
					externalNumber = sql.getString("EXTERNAL_NUM");
					// Null currency columns become empty strings.
					currencyIdx = sql.getString("CURRENCY_IDX") == null ? "" : sql.getString("CURRENCY_IDX");
					currencyCode = sql.getString("CURRENCY_CODE") == null ? "" : sql.getString("CURRENCY_CODE");
				} else {
					// --- Couldn't locate it so we determine what amount and expiry to use ---
					gvcnidx = -1;
					// Not found in the database: types that are sold or issued with a sale stay
					// unissued until a record exists. Any other type counts as issued on the fly.
					if (voucherType.getIssueType() == VoucherType.IssueType.SOLD || voucherType.isIssueWithSale()) {
						// --- If the voucher type doesn't issue on-the-fly then set the variables accordingly ---
						issued = false;
					} else {
						// --- If the voucher type doesn't specify that it has to be sold, then we can set the voucher to issued ---
						// --- Obtain the amount and expiry date for this voucher based on the voucher type ---
						issued = true;
						// Value and expiry come from the type's promo rules, keyed on the numeric
						// value of the voucher number.
						originalAmount = voucherType.getValuePromo(PosUtils.longVal(voucherNumber));
						usedAmount = 0.0;
						expiryDate = voucherType.getExpiryPromo(PosUtils.longVal(voucherNumber));
					}
				}
			}
		} catch (Exception e) {
			// Database errors are logged, not thrown, and fields set before the failure keep their
			// values.
			PosUtils.logError(e);
		}
	}

	// ================================================
	// Get the date the voucher was issued
	// ================================================
	@Override
	public Timestamp getIssuedDate() {
		return issuedDate;
	}

	// ================================================
	// Get the store where the voucher was issued
	// ================================================
	@Override
	public String getIssuedStore() {
		return issuedStore;
	}

	// ================================================
	// Get the date when the voucher was redeemed
	// ================================================
	@Override
	public Timestamp getLastUsedDate() {
		return lastUsedDate;
	}

	// ================================================
	// Get the store where the voucher was redeemed
	// ================================================
	@Override
	public String getLastUsedStore() {
		return lastUsedStore;
	}

	// ================================================
	// Determine if the voucher is posted in the local database
	// during a batch transfer
	// ================================================
	@Override
	public boolean isPosted() {
		return posted;
	}

	// ================================================
	// Set the expiry date for the voucher
	// ================================================
	@Override
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;

	}

	public boolean isPinAvailable() {
		// True only when a non-empty encrypted pin was loaded.
		return encryptPin == null || encryptPin.isEmpty() ? false : true;
	}

	public String getPin() {
		// Returns the encrypted pin as stored, not the plain pin.
		return encryptPin;
	}

	@Override
	public String getCurrencyIdx() {
		return currencyIdx;
	}

	@Override
	public String getCurrencyCode() {
		return currencyCode;
	}
}
