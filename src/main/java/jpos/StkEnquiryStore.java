/*
 * Loads the display details of one warehouse, found by its widx, with a single query in the
 * constructor. The query fetches the store code and name from REFCODE, the warehouse's store
 * number, a display reference reached through W.REF2, and the active location's address and phone.
 * The getters then return these stored values without going back to the database.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class StkEnquiryStore {

	private long widx;
	private StkEnquirySettings settings;

	private String storeCode = "";
	private String storeNum = "";
	private String storeName = "";

	private String refCode = "";
	private String refName = "";

	private String storeAdrs1 = "";
	private String storeAdrs2 = "";
	private String storeCity = "";
	private String storePostal = "";
	private String storeState = "";
	private String storeTele = "";

	private long rcidx = 0;

	public StkEnquiryStore(long widx, StkEnquirySettings settings) {

		this.widx = widx;
		this.settings = settings;

		loadStore();
	}

	/**
	 * Outer joins keep the store row when the reference, location or phone is absent, leaving
	 * those columns null. If several phone rows match, only the first row read is kept. With no
	 * row, or when the query fails and the error is logged, the fields it fills keep their empty
	 * or zero initial values.
	 */
	private void loadStore() {

		try (PreparedStatement stmt = SP.sParams.conn
				.prepareStatement("SELECT STORE.CODE, STORE.NAME, W.STORENO, DISPLAY_REF.RCIDX, DISPLAY_REF.CODE, DISPLAY_REF.NAME, L.ADRS1, L.ADRS2, L.CITY, L.POSTCODE, L.STATE, PH.PHONENUM "
						+ "FROM REFCODE STORE "
						+ "JOIN  WHSE W ON W.WIDX = STORE.RCIDX "
						+ "LEFT OUTER JOIN REFCODE DISPLAY_REF ON W.REF2 = DISPLAY_REF.RCIDX "
						+ "LEFT JOIN locn L ON STORE.LINKIDX = L.LOCNIDX AND L.ACTIVE = 1 "
						+ "LEFT JOIN PHONENUM PH on PH.LOCNIDX = L.LOCNIDX AND PH.ACTIVE = 1 AND PH.PHONETYIDX = 154 "
						+ "WHERE W.WIDX = ? ");) {
			stmt.setLong(1, widx);
			try (ResultSet r = stmt.executeQuery();) {
				if (r.next()) {
					storeCode = r.getString(1);
					storeName = r.getString(2);
					storeNum = r.getString(3);
					rcidx = r.getLong(4);
					refCode = r.getString(5);
					refName = r.getString(6);
					storeAdrs1 = r.getString(7);
					storeAdrs2 = r.getString(8);
					storeCity = r.getString(9);
					storePostal = r.getString(10);
					storeState = r.getString(11);
					storeTele = r.getString(12);	
				}
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	public long getWidx() {
		return widx;
	}

	/**
	 * The code, name, number and reference getters turn null into an empty string; the address and
	 * phone getters below return the stored value as it is, which may be null.
	 */
	public String getStoreCode() {
		return storeCode == null ? "" : storeCode;
	}

	public String getStoreName() {
		return storeName == null ? "" : storeName;
	}

	public String getStoreNum() {
		return storeNum == null ? "" : storeNum;
	}

	public String getDisplayRefCode() {
		return refCode == null ? "" : refCode;
	}

	public String getDisplayRefName() {
		return refName == null ? "" : refName;
	}

	/**
	 * getLong yields 0 when the reference join finds nothing, the same as the initial value.
	 */
	public long getDisplayRcidx() {
		return rcidx;
	}

	@Override
	public String toString() {
		return getStoreCode();
	}

	public String getStoreAdrs1() {
		return storeAdrs1;
	}

	public String getStoreAdrs2() {
		return storeAdrs2;
	}

	public String getStoreCity() {
		return storeCity;
	}

	public String getStoreTele() {
		return storeTele;
	}

	public String getStorePostal() {
		return storePostal;
	}

	public String getStoreState() {
		return storeState;
	}
}
