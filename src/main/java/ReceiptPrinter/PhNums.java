/*
 * Loads the active phone numbers of one location into memory and looks them up by phone type id,
 * such as the MAIN, FAX, EMAIL and WEB constants. loadPhoneNumbers must run before getString can
 * return anything.
 */
package ReceiptPrinter;

import java.sql.Connection;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SqlQuery;

public class PhNums {
	public final static long MAIN = 154;
	public final static long FAX = 373;
	public final static long EMAIL = 159;
	public final static long WEB = 467;
	private class PhoneNum {
		long phoneId;
		String phoneNum;
		PhoneNum(final long idx, final String sPhone)
		{
			phoneId = idx;
			phoneNum = sPhone;
		}
	}
	private Vector<PhoneNum> vPhoneNums;
	private String sLocnIdx = null;
	
	public PhNums(final String sLocn) {
		sLocnIdx = sLocn;
		vPhoneNums = new Vector<>();
	}
	public void loadPhoneNumbers(final Connection conn) {
		// Clearing first makes a reload replace earlier results instead of adding to them.
		vPhoneNums.clear();
		try (SqlQuery sql = new SqlQuery(conn, "SELECT " +
            "P.PHONETYIDX, P.PHONENUM " +
            "FROM LOCN L, PHONENUM P " +
            "WHERE L.LOCNIDX = P.LOCNIDX AND " +
            "P.\"ACTIVE\" = 1 AND L.\"ACTIVE\" = 1 AND " +
            "L.LOCNIDX = " + sLocnIdx)) {
        	while (sql.next()) {
        		// Only the first row seen for each phone type is kept, and later rows with the
        		// same type id are skipped, so each id maps to one number.
        		boolean bFound = false;
        		for (int i = 0; i < vPhoneNums.size(); i++)
        			if (vPhoneNums.elementAt(i).phoneId == sql.getLong(1))
        			{
        				bFound = true;
        				break;
        			}
        		if (!bFound)
        			vPhoneNums.add(new PhoneNum(sql.getLong(1), sql.getString(2)));
        	}
		}
		catch (Exception ex)
		{
		    PosUtils.logError(ex);
		}
	}
	public String getString(final long phoneId) {
		for (int i = 0; i < vPhoneNums.size(); i++)
			if (vPhoneNums.elementAt(i).phoneId == phoneId)
				return vPhoneNums.elementAt(i).phoneNum;
		// The result is null when the type was not loaded or the load failed.
		return null;
	}
}
