/*
 * Passes sales between stores: it reserves a docket number from the owning store, releases it,
 * checks for a warehouse and hands a sale's payments to a new local sale. Docket numbers are
 * cached per till and owner warehouse in OMNI_DOCKET_ALLOC. getDocketNumber returns a cached
 * number or asks the online service and stores the answer. consumeDocketNumber clears a matching
 * cached number, so the next request fetches a fresh one. assignSaleToOwner uses
 * encodeDocketNumber to label the new sale.
 */
package jpos;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdom.Element;

public class OmniChannel
{
    /**
     * Checks run in this order: a non-empty cached number is returned without going online, then
     * the online connection is checked. After that a missing response fails, and a response whose
     * success is not "true" fails with its error text, or as unknown when that text is empty.
     * Failing to store the new number is only logged, and the number is still returned.
     */
    public static String getDocketNumber(Connection conn, long ownerWidx) throws TranslatedException
    {
    	try(SqlQuery query = new SqlQuery(conn, "SELECT DOCKET_NUMBER FROM OMNI_DOCKET_ALLOC A WHERE A.TILL_NUMBER = ? AND A.OWNER_WIDX = ?", SP.sParams.tillnum, ownerWidx))
    	{
	    	if(query.next())
	    	{
	    		String existingDocket = query.getString("DOCKET_NUMBER");
	    		if(!StringUtils.isNullOrEmpty(existingDocket))
	    			return existingDocket;
	    	}
    	}
    	catch(SQLException e)
    	{
			throw new TranslatedException("Omni_Docket_Error_Local", "\n", e.getMessage());
		}
    	if(!SP.sParams.checkIConn())
    		throw new TranslatedException("Omni_Docket_Offline");
    	Element docketElement = SP.sParams.OnlineQueryProvider.getOnlineQuery("omni_docket", String.valueOf(ownerWidx)).getXML();
    	if(docketElement == null)
    		throw new TranslatedException("Omni_Docket_Error_No_Response");
    	if(!"true".equals(XMLUtils.getValue(docketElement, "success")))
    	{
    		String error = XMLUtils.getValue(docketElement, "error");
    		if(!StringUtils.isNullOrEmpty(error))
    			throw new TranslatedException("Omni_Docket_Error", "\n", error);
    		throw new TranslatedException("Omni_Docket_Error_Unknown");
    	}
    	String docket = XMLUtils.getValue(docketElement, "docket_number");
    	try
    	{
    		// Acts as an upsert: a row is inserted only when the update matched none.
    		int updated = SP.sParams.executeSequenceUpdate("UPDATE OMNI_DOCKET_ALLOC A SET A.DOCKET_NUMBER = ?, RETRIEVED_DATE = CURRENT_TIMESTAMP WHERE A.TILL_NUMBER = ? AND A.OWNER_WIDX = ?"
				, docket, SP.sParams.tillnum, ownerWidx);
    		if(updated == 0)
        		SP.sParams.executeSequenceUpdate("INSERT INTO OMNI_DOCKET_ALLOC (TILL_NUMBER, OWNER_WIDX, DOCKET_NUMBER, RETRIEVED_DATE) VALUES (?, ?, ?, CURRENT_TIMESTAMP)"
    		, SP.sParams.tillnum, ownerWidx, docket);
    	}
		catch(SQLException e)
    	{
			PosUtils.logError(e);
		}
    	return docket;
    }
    
    public static void consumeDocketNumber(Connection conn, long ownerWidx, String docketNumber) throws SQLException
    {
    	// Clears the row only while it still holds this docketNumber, so a different cached number
    	// is kept.
    	SqlQuery.executeUpdate(conn, "UPDATE OMNI_DOCKET_ALLOC A SET A.DOCKET_NUMBER = NULL, RETRIEVED_DATE = NULL WHERE A.TILL_NUMBER = ? AND A.OWNER_WIDX = ? AND A.DOCKET_NUMBER = ?"
			, SP.sParams.tillnum, ownerWidx, docketNumber);
    }
    
    /**
     * True only if an active REFCODE row of group 7 has this index; a database error is logged and
     * gives false.
     */
    public static boolean warehouseExistsLocally(long widx)
    {
    	try(SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM REFCODE R WHERE R.RCIDX = ? AND R.RGIDX = 7 AND R.ACTIVE = 1", widx))
    	{
			return query.next();
		}
    	catch(SQLException e)
    	{
    		PosUtils.logError(e);
		}
    	return false;
    }
    
    public static String encodeDocketNumber(long ownerWidx, String ownerDocketNumber)
    {
    	// For example, an owner store number "12" and docket "00000345" give "D1200000345".
    	return "D" + SP.sParams.getStore(ownerWidx).getStoreNo() + ownerDocketNumber;
    }
    
    /**
     * The header is moved to the owner first, with its old WIDX kept in DESPATCH_WIDX. The method
     * returns -1 when the sale has no active payments, even though the header has already moved.
     * Otherwise it returns the index of a new sale at this store. The new sale copies the header
     * and gets a fresh 8-digit docket number, the encoded owner docket as TRANS_NUMBER, and the
     * original index in ORIG_TRANIDX and PAYMENT_FOR_VHIDX. All payments are then moved to it,
     * with their sequence numbers raised by one.
     */
    public static long assignSaleToOwner(Connection conn, long vhIdx, long ownerWidx, String ownerDocketNumber)
    {
    	try
    	{
	    	double totalPayment = 0;
	    	int numPayments = 0;
	    	try(SqlQuery query = new SqlQuery(conn, "SELECT SUM(PAYMENT_AMOUNT) AS TOTAL_PAYMENT, COUNT(VSHIDX) AS NUM_PAYMENTS FROM RET_TRANP WHERE VHIDX = ? AND ACTIVE = 1", vhIdx))
	    	{
				if(query.next())
				{
					totalPayment = query.getDouble("TOTAL_PAYMENT");
					numPayments = query.getInt("NUM_PAYMENTS");
				}
			}
			//Move the sale to the destination store.
	    	SqlQuery.executeUpdate(conn, "UPDATE RET_TRANH SET DESPATCH_WIDX = WIDX, WIDX = ? WHERE VHIDX = ?", ownerWidx, vhIdx);
			// numPayments counts active payment rows only, so a sale with only inactive payments
			// stops here.
			if(numPayments <= 0) //Only move payments when there has been some payment against the sale.
				return -1;
			long newVhidx = SP.sParams.nextVal("XRET_TRANH");
			//Create a new sale for this store.
	    	SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, DOCKET_NUMBER, WIDX, SREPIDX, CLIENTIDX, MEMBER_GENERATEDIDX, NOTES1, REF1, REF2, REF3, REF4, REF5, REF6, REF7, REF8, REF9, REF10," + 
	    		" STAFF_SALE_FLAG, TILL_NUMBER, TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, ORIG_TRANIDX, NOTES2, CORDER, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, CONNUM, CARRIERIDX, CARRIER_CODE," + 
	    		" SERVICETYPE_IDX, DELIVERY_LOCNIDX, BILLING_LOCNIDX, ORIGIN, POINTS_PARTNER_RCIDX, POINTS_PARTNER_NUM, COUNTRY_CODE, PAYMENT_FOR_VHIDX)" +
	    		" SELECT ?, H.TR_TYPE, ?, ?, H.SREPIDX, H.CLIENTIDX, H.MEMBER_GENERATEDIDX, H.NOTES1, H.REF1, H.REF2, H.REF3, H.REF4, H.REF5, H.REF6, H.REF7, H.REF8, H.REF9, H.REF10," +
	    		" H.STAFF_SALE_FLAG, H.TILL_NUMBER, H.TRAND, ?, H.\"ACTIVE\", H.COMPLETE, H.VHIDX, H.NOTES2, H.CORDER, H.TRANSMEMIDX, H.TRANSSREPIDX, H.SALE_DATE, H.CONNUM, H.CARRIERIDX, H.CARRIER_CODE," + 
	    		" H.SERVICETYPE_IDX, H.DELIVERY_LOCNIDX, H.BILLING_LOCNIDX, H.ORIGIN, H.POINTS_PARTNER_RCIDX, H.POINTS_PARTNER_NUM, H.COUNTRY_CODE, H.VHIDX FROM RET_TRANH H" + 
	    		" WHERE H.VHIDX = ?", newVhidx, PosUtils.padZeroes(SP.sParams.getNextDocketNum("OmniChannel.assignSaleToOwner"), 8), SP.sParams.getStoreIdx(), encodeDocketNumber(ownerWidx, ownerDocketNumber), vhIdx);
	    	//Move all payments to the new sale.
	    	SqlQuery.executeUpdate(conn, "UPDATE RET_TRANP SET VHIDX = ?, SEQUENCE_NUMBER = SEQUENCE_NUMBER + 1 WHERE VHIDX = ?", newVhidx, vhIdx);
        	//Add offsetting payments to both sales so the totals still balance out.
	    	if(totalPayment != 0)
	    	{
	        	// The new sale gets the negated, rounded total as type 716, and the original gets
	        	// the total as type 730. For example, with 50.00 moved, the new sale nets 50.00 -
	        	// 50.00 = 0 and the original shows 50.00. Both offset rows have sequence 0.
	        	SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER, CASHOUT_AMOUNT, CRDT) VALUES(?, ?, 1, ?, 716, 0, 0, CURRENT_TIMESTAMP)"
	        		, SP.sParams.nextVal("XRET_TRANP"), newVhidx, SP.sParams.rnd(totalPayment * -1.0));
	        	SqlQuery.executeUpdate(conn, "INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER, CASHOUT_AMOUNT, CRDT) VALUES(?, ?, 1, ?, 730, 0, 0, CURRENT_TIMESTAMP)"
	        		, SP.sParams.nextVal("XRET_TRANP"), vhIdx, totalPayment);
	    	}
			return newVhidx;
    	}
    	catch(SQLException e)
    	{
    		// Statements that already ran are not undone here; the caller only sees -1.
    		PosUtils.logError(e);
		}
    	return -1;
    }
}
