/*
 * Holds one payment line of a sale, with a payment type index and an amount, and writes it to
 * RET_TRANP. toString shows the type's code from PayTypes, or an empty string when SP.sParams is
 * null or the lookup throws.
 */
package jpos;

import java.sql.PreparedStatement;

import jpos.pay.PayTypes;

public class Tender
{
	private long typeidx = 0;        // payment type
	private double amt = 0;
	StoreParams sParams;

	public Tender(long ptypeidx, double pamt, StoreParams psParams)
	{
		sParams = psParams;
		typeidx = ptypeidx;
		amt = pamt;
	}

	public String toString()
	{
		if(SP.sParams==null)
			return "";
		try {
			return PayTypes.getPayType(typeidx).code;
		} catch (Exception e) {
			return "";
		}
	}

	public void setAmt(double pAmt) { amt = pAmt; }

	public long getIdx() { return typeidx; }

	public void db_insert_tender() throws Exception {
		// Zero amounts are not written, but negative amounts are.
		if (amt != 0) {
            try (PreparedStatement prepStmt = sParams.conn.prepareStatement("INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, " +
                    "PAYMENT_TYPEIDX, SEQUENCE_NUMBER) " +
                    " SELECT ?, ?, 1, ?, ?, COALESCE(MAX(SEQUENCE_NUMBER), -1)+1 " +
                    " FROM RET_TRANP WHERE VHIDX = ?")) {

                // The line takes the next XRET_TRANP value, and its header is the current
                // XRET_TRANH value. Its sequence number is one past this header's highest, or 0
                // for the first line.
                prepStmt.setLong(1, sParams.nextVal("XRET_TRANP"));
                prepStmt.setLong(2, sParams.currVal("XRET_TRANH"));
                prepStmt.setDouble(3, amt);
                prepStmt.setLong(4, typeidx);
                prepStmt.setLong(5, sParams.currVal("XRET_TRANH"));
                prepStmt.executeUpdate();
            }
		}
	}

}
