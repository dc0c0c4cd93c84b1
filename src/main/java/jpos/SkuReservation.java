/*
 * Loads one SKU line of a reservation (transaction type 614) for this store from the reservation
 * header, every later header that shares its transaction number, and their lines, and keeps the
 * customer, sales rep, store, notes and quantities in memory. The constructor fills all of this
 * state, so when its query finds no row, vhidx stays -1 and styleLine stays null.
 * reverseReservation and updateAvailQty write back through that state.
 * allocateTransfersToReservations hands incoming transfer stock to open reservations, oldest
 * first. isUpToDate reloads a fresh copy to compare, and the print methods print receipts for the
 * header index.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import jpos.basscom.utils.Utils;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class SkuReservation{
	
	private StoreParams sParams;
	private StyleLine styleLine;
	private String transnum;
	private org.jdom.Element person = new org.jdom.Element("person");
	private SalesRep salesRep = new SalesRep();
	private String notes;
	private PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
	/**
	 * Index of the original reservation header and the key used by updateAvailQty and the
	 * receipts; stays -1 when the constructor finds no row.
	 */
	private long vhidx = -1;
	private Store store;
	/**
	 * Quantity on the original header's own line only, unlike styleLine's quantity, which nets the
	 * lines of every header with the same transaction number.
	 */
	private double origQty;
	private List<?> notesXML;

	public SkuReservation(String trans_number, long skuidx, StoreParams psParams, boolean bLoadPersonFromHO){
		sParams = psParams;
		transnum = trans_number;
		
		// O is the original header, whose docket number equals its transaction number. H spans
		// every header with that transaction number, so column 6 nets the original quantity
		// against later reversals. Column 7 sums the available quantity only from the original
		// header's lines, and column 13 is the original quantity alone. For example, an original
		// line of 5 plus a reversal line of -3 give 2 for column 6 and 5 for column 13.
		try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT O.CLIENTIDX, O.SREPIDX, O.VHIDX, O.NOTES1, " +
				" O.TRAND, SUM(D.QTY), SUM(CASE WHEN H.VHIDX = O.VHIDX THEN COALESCE(D.QTY_AVAIL,0) ELSE 0 END), " +
				" P.PERIDX, NULL, P.FIRSTNAME, P.SURNAME, " +
				" (SELECT MAX(PH.PHONENUM) FROM PHONENUM PH WHERE PH.PERIDX = P.PERIDX AND PH.PHONETYIDX = 154 AND PH.\"ACTIVE\" = 1), " +
				" SUM(CASE WHEN D.VHIDX = O.VHIDX THEN D.QTY ELSE 0 END), " +
				" O.WIDX, R.CODE, R.NAME, W.STORENO, P.CUSTIDX FROM RET_TRANH O " + 
				"LEFT JOIN PERSON P ON P.PERIDX = O.CLIENTIDX, " +
				" RET_TRANH H, RET_TRAND D, WHSE W, REFCODE R WHERE " +
				"O.DOCKET_NUMBER = O.TRANS_NUMBER " +
				"AND H.VHIDX = D.VHIDX " +
				"AND O.TR_TYPE = 614 AND H.TR_TYPE = 614 AND " +
				" O.DOCKET_NUMBER = " + PosUtils.StringToSqlString(transnum) +
				" AND O.WIDX = " + sParams.getStoreIdx() +
				" AND H.TRANS_NUMBER = " + PosUtils.StringToSqlString(transnum) + " AND D.SKUIDX = " + skuidx +
				" AND W.WIDX = O.WIDX AND R.RCIDX = O.WIDX " +
				"GROUP BY H.TRANS_NUMBER, O.SREPIDX, O.VHIDX, O.NOTES1, O.TRAND, O.CLIENTIDX, D.SKUIDX, " +
				" P.PERIDX, P.FIRSTNAME, P.SURNAME, O.WIDX, R.CODE, R.NAME, W.STORENO, P.CUSTIDX"
				)) {

			if(sql.next()){
				styleLine = new StyleLine(skuidx, sql.getDouble(6), sParams);
				styleLine.setQty(StyleLine.QTY_AVAIL, sql.getDouble(7));
				if(!styleLine.isValid())
					styleLine.stylecode = StoreParams.res.getString("Invalid");
				origQty = sql.getDouble(13);
				// Loading the available quantity is not an edit, so the flag is cleared;
				// allocateTransfersToReservations uses this flag to pick out the lines it changed.
				styleLine.setAvailQtyChanged(false);
				vhidx = sql.getLong(3);
				store = new Store(sql.getString(16), sql.getString(15), sql.getString(17), sql.getLong(14));
				notes = sql.getString(4);
				dateFormatter.setTimestamp(sql.getTimestamp(5));
				salesRep.setSalesRep(sql.getLong(2), sParams);

				// Column 8 is non-null only when a local PERSON row joined; otherwise the customer
				// is fetched online by CLIENTIDX, and only when bLoadPersonFromHO is set.
				if(sql.getString(8) != null){
					try {
						person = XMLLocal.getElement(sParams.conn, "person", sql.getString(8));
					} catch (Exception ex) {
						PosUtils.logError(ex);
					}
				}else if(bLoadPersonFromHO){
					// The online result arrives in the shared sParams.root, which this call
					// overwrites.
					sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("person", sql.getString(1)).getXML();
					if(sParams.root != null){
						try{
							
							List<?> contents = sParams.root.getChildren();
							// Detaching the first child removes it from the live list, so each
							// pass shrinks the list until all children sit inside person;
							// attributes are moved the same way below.
							while(contents.size()>0)
								person.addContent(((Element) contents.get(0)).detach());
							List<?> attributes = sParams.root.getAttributes();
							while(attributes.size()>0)
							{
								person.setAttribute(((Attribute) attributes.get(0)).detach());
								
							}
							
						}catch(Exception ex){
							PosUtils.logError(ex);
						}
					}
					
					
				}

				notesXML = Note.getNotes(vhidx, "RET_TRANH", sParams.conn);
			}	
		}catch (SQLException e) {
			PosUtils.logError(e);
		} 
	}


	/**
	 * Returns 0 when there is no person, no peridx attribute, or a value that is not a whole
	 * number; reverseReservation treats 0 as unknown.
	 */
	public long getPeridx() {

		try {
			if(person != null && person.getAttribute("peridx") != null)
				return  person.getAttribute("peridx").getLongValue();
			else
				return 0;
		} catch (DataConversionException e) {

			PosUtils.logError(e);
			return 0;
		}

	}

	/**
	 * Records a reversal as a new type 614 header under the same transaction number with a fresh
	 * docket number, so the constructor's sums net it against the original. fromDockNum goes into
	 * NOTES1, or SQL null when it is null or empty. SQLExceptions from the lookups and inserts
	 * propagate to the caller.
	 */
	public void reverseReservation(long nLoggedInMemidx, long nLoggedInPeridx, String fromDockNum) throws SQLException{

		String saleDockNum = fromDockNum != null && !fromDockNum.equals("")? PosUtils.StringToSqlString(fromDockNum) : "null";
		String docknum = PosUtils.padZeroes(sParams.getNextDocketNum("SkuReservation.reverseReservation"),8);

		long personIdx = getPeridx(), salesRepMemidx = salesRep.getMemidx();
		// An unknown customer or sales rep member falls back to the value stored on the original
		// header.
		if(personIdx == 0) {
			try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT CLIENTIDX FROM RET_TRANH WHERE VHIDX = " + String.valueOf(vhidx))) {
				if(sql.next()){personIdx = sql.getLong(1);}
			}
		}

		if(salesRepMemidx == 0) {
			try(SqlQuery sql = new SqlQuery(sParams.conn, "SELECT MEMBER_GENERATEDIDX FROM RET_TRANH WHERE VHIDX = " + String.valueOf(vhidx))) {
				if(sql.next()){salesRepMemidx = sql.getLong(1);}
			}
		}
		
		// Write the RET_TRANH entry
		try(Statement stmt = sParams.conn.createStatement()) {
			// The header index comes from nextVal here, and the reference copy and yTabInsert
			// below read it back with currVal, so they depend on no other XRET_TRANH value being
			// drawn in between.
			stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, "  +
					" TILL_NUMBER, STAFF_SALE_FLAG, SREPIDX, MEMBER_GENERATEDIDX, TRANSMEMIDX, TRANSSREPIDX, "  +
					" DOCKET_NUMBER, COMPLETE, CLIENTIDX, FROM_WIDX, NOTES1, SALE_DATE )" +
					" VALUES( " + sParams.nextVal("XRET_TRANH") + ", 614, 1, " +
					sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(transnum) + ", CURRENT_TIMESTAMP, " +
					" " + PosUtils.StringToSqlString(sParams.tillnum) + ", 0, " + salesRep.getPeridx() + ", " + salesRepMemidx + ", " +
					nLoggedInMemidx  + ", " + nLoggedInPeridx + ", " +
					PosUtils.StringToSqlString(docknum) + ", 1, " + String.valueOf(personIdx) + ", " +
					sParams.getStoreIdx() + ", " + saleDockNum + ", TRUNC_DATE(current_timestamp))");						 	
		}
		// Copy the whse references
		Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX",
				sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", sParams.currVal("XRET_TRANH"));

		// add the reservations header to the instore db
		sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));



		// Reduce the available quantity when the current quantity is below the original
		if(styleLine.getQty() < origQty) {
			// For example, qty 3 against origQty 5 with 4 available leaves max(4 - 3, 0) = 1
			// available, which updateAvailQty writes to the original header's line.
			styleLine.setQty(StyleLine.QTY_AVAIL,
					Math.max(styleLine.getQty(StyleLine.QTY_AVAIL) - styleLine.getQty(), 0));
			updateAvailQty();
		}

		// Update the stock
		double oldQty = Math.min(styleLine.getQty(), origQty);
		// The reversal line carries the negated quantity, capped at origQty, with nothing
		// available; for qty 3 and origQty 5 it inserts -3. The quantity is then restored so the
		// in-memory line still shows the positive amount.
		styleLine.setQty(oldQty * -1);
		styleLine.setQty(StyleLine.QTY_AVAIL, 0);
		styleLine.db_insertline();
		styleLine.setQty(oldQty);
	}


	/**
	 * Writes only the available quantity of this SKU's line on the original header, then clears
	 * the changed flag so the line is no longer reported as edited.
	 */
	public void updateAvailQty() throws SQLException {
		try(PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRAND SET QTY_AVAIL = ?" +
				" WHERE VHIDX = ? AND SKUIDX = ?")) {
			prepStmt.setDouble(1, styleLine.getQty(StyleLine.QTY_AVAIL));
			prepStmt.setLong(2, vhidx);
			prepStmt.setLong(3, styleLine.getSkuidx());
			prepStmt.executeUpdate();
		}
		styleLine.setAvailQtyChanged(false);
	}

	/**
	 * When the receipt for vhidx can be read, prints the reservation twice, once with the flag
	 * true and once with it false; otherwise shows an error. The receipt is closed on both paths.
	 */
	public void printDockets(PosFrame parentFr, boolean reprint){
		Object[] objs;

		// Print the receipt here
		Receipt receipt = new Receipt(parentFr, StoreParams.res.getString("Printing_Receipt"), false,
				sParams.getDocketConnection(), vhidx, reprint);

		if(receipt.isValidReceipt()){
			receipt.PrintReservation(person, true);
			receipt.PrintReservation(person, false);

		} else{
			objs = new String [1];
			objs[0] = "\n";

			DlgMessage.showMessage(parentFr,
					MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
					StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
		receipt.close();
	}
	/**
	 * Prints only the copy with the flag false, and only when some quantity is available for the
	 * reservation.
	 */
	public void printStoreDocket(PosFrame parentFr, boolean reprint){
		Object[] objs;

		// Print the receipt here
		Receipt receipt = new Receipt(parentFr, StoreParams.res.getString("Printing_Receipt"), false,
				sParams.getDocketConnection(), vhidx, reprint);

		if(receipt.isValidReceipt()){
			if(styleLine.getQty(StyleLine.QTY_AVAIL) > 0){
				receipt.PrintReservation(person, false);
			}

		} else{
			objs = new String [1];
			objs[0] = "\n";

			DlgMessage.showMessage(parentFr,
					MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
					StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
		receipt.close();
	}


	public PosDateFormatter getDateFormatter() {
		return dateFormatter;
	}


	public SalesRep getSalesRep() {
		return salesRep;
	}


	public Element getPerson() {
		return person;
	}


	public void setPerson(Element person) {
		this.person = person;
	}


	public StyleLine getStyleLine() {

		return styleLine;
	}


	public Store getStore() {
		return store;
	}


	public List<?> getNotesXML() {
		return notesXML;
	}


	public double getOrigQty() {
		return origQty;
	}


	public String getTransnum() {
		return transnum;
	}


	public long getVhidx() {
		return vhidx;
	}


	public String getNotes() {
		return notes;
	}



	/**
	 * Returns the reservations whose available quantity was raised in memory from
	 * transferStyleLines. Nothing is written here, so the caller persists each result with
	 * updateAvailQty. An empty input returns an empty list, and errors are logged with the
	 * reservations gathered so far returned.
	 */
	public static Vector<SkuReservation> allocateTransfersToReservations(Vector<StyleLine> transferStyleLines) {

		SkuReservation reservation;
		Vector<SkuReservation> reservations = new Vector<SkuReservation>();
		if(transferStyleLines.size() == 0)
			return reservations;
		String skuList = "";
		for(StyleLine styleLine : transferStyleLines)
			skuList = skuList.isEmpty() ? String.valueOf(styleLine.getSkuidx()) : skuList + "," + String.valueOf(styleLine.getSkuidx());
		// Selects reservation lines whose net quantity is positive but not fully available, oldest
		// transaction first, so earlier reservations claim transfer stock before later ones. Each
		// row builds a full SkuReservation and fetches the customer online when it is not held
		// locally.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT H.TRANS_NUMBER, H.CLIENTIDX, D.SKUIDX FROM RET_TRANH H, RET_TRAND D WHERE " +
				"H.VHIDX = D.VHIDX AND H.TR_TYPE = 614 AND D.SKUIDX IN (" + skuList + ") " +
				"GROUP BY H.TRANS_NUMBER, H.CLIENTIDX, D.SKUIDX " +
				"HAVING SUM(D.QTY) > 0 AND SUM(COALESCE(D.QTY_AVAIL,0))<SUM(D.QTY) " +
				"ORDER BY MIN(H.TRAND)")){
			while(sql.next()){
				reservation = new SkuReservation(sql.getString("TRANS_NUMBER"), sql.getLong("SKUIDX"), SP.sParams, true);

				StyleLine reservationLine = reservation.getStyleLine(); 
				for(StyleLine transferLine : transferStyleLines){
					if(transferLine == null || transferLine.getSkuidx() != reservationLine.getSkuidx())
						continue;

					// -1 marks a transfer line whose free quantity is not set yet; it starts as
					// its quantity less QTY_ORIG.
					if(transferLine.getQty(StyleLine.QTY_AVAIL) == -1)
						transferLine.setQty(StyleLine.QTY_AVAIL,transferLine.getQty() - transferLine.getQty(StyleLine.QTY_ORIG));

					// Allocates the smaller of what the transfer still has free and what the
					// reservation still lacks. With 5 free, a reservation of 3 with 1 available
					// takes 2, which leaves 3 free for later reservations.
					double qty = Math.min(transferLine.getQty(StyleLine.QTY_AVAIL),reservationLine.getQty() - reservationLine.getQty(StyleLine.QTY_AVAIL));
					reservationLine.setQty(StyleLine.QTY_AVAIL, reservationLine.getQty(StyleLine.QTY_AVAIL) + qty);
					transferLine.setQty(StyleLine.QTY_AVAIL, transferLine.getQty(StyleLine.QTY_AVAIL) - qty);

					if(reservationLine.getQty(StyleLine.QTY_AVAIL) == reservationLine.getQty())// reservation has been fully allocated
						break;
				}
				if(reservationLine.isAvailQtyChanged())
					reservations.add(reservation);
			}
		}catch (Exception e) {
			PosUtils.logError(e);
		}

		return reservations;
	}




	/**
	 * Reloads this reservation line from the database without fetching the customer online, then
	 * compares it with the in-memory copy.
	 */
	public boolean isUpToDate(boolean excludeAvailQTY) {

		SkuReservation dbSku = new SkuReservation(transnum, styleLine.getSkuidx(), sParams, false);
		return qtyAndDateEqual(dbSku, excludeAvailQTY);  		
	}

	/**
	 * Compares the quantity by exact double equality, along with origQty, header index and
	 * transaction timestamp; the available quantity is skipped when excludeAvailQTY is set.
	 */
	private boolean qtyAndDateEqual(SkuReservation sku, boolean excludeAvailQTY) {

		return ((styleLine.getQty() == sku.styleLine.getQty()) &&
				(origQty == sku.origQty) &&
				(excludeAvailQTY || (styleLine.getQty(StyleLine.QTY_AVAIL) == sku.styleLine.getQty(StyleLine.QTY_AVAIL))) &&
				(vhidx == sku.vhidx) &&
				(dateFormatter.getTimestamp().equals(sku.dateFormatter.getTimestamp())));

	}

}
