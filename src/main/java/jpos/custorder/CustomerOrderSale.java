/*
 * Converts a customer order into a sale: it copies the order's header row into a new RET_TRANH
 * row, writes the picked-up detail lines, and inserts one payment equal to the new sale's total.
 * createSaleTransaction runs the steps in a fixed order: header, details, payment, an optional
 * third-party tax commit, then the TAX_LOOKUP flag update and yTabInsert. It stops with false at
 * the first helper that fails. Each helper logs its own exception and reports failure only through
 * its boolean result. saleVhidx becomes non-zero only after every step succeeds, so getSaleVhidx
 * is meaningful only after createSaleTransaction returns true.
 */
package jpos.custorder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import jpos.DiscLine;
import jpos.FrSales;
import jpos.OmniChannel;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.pay.eftpos.EftposUtils;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;

/**
* This class handles converting a customer order to a sale.
*
* Failure within the class is likely to have resulted in an 
* exception, which is logged before returning false.
*/
public class CustomerOrderSale
{
	/**
	 * saleVhidx holds the new sale's key and is set only on success. custOrdVhidx selects the
	 * source order rows. ownerWidx marks the order as owned elsewhere when it is positive and
	 * differs from this store's WIDX.
	 */
	private long
		saleVhidx,
		custOrdVhidx,
		ownerWidx;

	/**
	 * Holds StyleLine and DiscLine objects. insertDetails changes StyleLine quantities in place,
	 * so getTaxLookupStyleLines later sees the picked-up quantities.
	 */
	private Vector<Object> detailLines;
	private boolean commitTaxLookup;

	private FrSales frSales = null;
	
	private String
		taxLookupError = "",
		docketNumber;
	
	/**
	 * Zero means no sale type; insertHeader writes it as SQL NULL.
	 */
	private long saleTypeIdx;

	public CustomerOrderSale(FrSales frSales, 
							long custOrdVhidx, 
							Vector<Object> detailLines, 
							boolean commitTaxLookup, 
							long ownerWidx, 
							String docketNumber,
							long saleTypeIdx)
	{
		this.frSales = frSales;
		this.custOrdVhidx = custOrdVhidx;
		this.detailLines = detailLines;
		this.commitTaxLookup = commitTaxLookup;
		this.saleVhidx = 0;
		this.ownerWidx = ownerWidx;
		this.docketNumber = docketNumber;
		this.saleTypeIdx = saleTypeIdx;
	}
	
	public long getSaleVhidx() {
		return saleVhidx;
	}

	/**
	 * If the order's active lines have no positive SUM(TAKEN), no sale is created but the method
	 * still returns true. A NULL sum reads as 0, so this also covers an order with no lines. In
	 * that case getSaleVhidx stays 0.
	 */
	public boolean createSaleTransaction() 
	{
		long saleVhidx = 0;
		// Reset first so that a failed or repeated call never leaves an earlier sale key visible.
		this.saleVhidx = 0;
		try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement("SELECT SUM(TAKEN) FROM RET_TRAND WHERE \"ACTIVE\" = 1 AND VHIDX = ?"))
		{
			prepStmt.setLong(1, custOrdVhidx);

			try (ResultSet rs = prepStmt.executeQuery())
			{
				if (rs.next() && rs.getInt(1) > 0)
				{
					//	Use the supplied docket number, or take the next one if none was given.
					docketNumber = StringUtils.isNullOrEmpty(docketNumber) ? PosUtils.padZeroes(SP.sParams.getNextDocketNum("CustomerOrderSale.createSaleTransaction"), 8) : docketNumber;
					// The sale is recorded against the owning store when another store owns the
					// order; otherwise it goes to this store.
					long saleWidx = isOwnedByAnotherStore() ? ownerWidx : SP.sParams.getStore().getWidx();
					
					saleVhidx = SP.sParams.nextVal("XRET_TRANH"); // get sale vhidx from pool.
					if (insertHeader(custOrdVhidx, saleVhidx, docketNumber, saleWidx, saleTypeIdx))
					{
						// transfer detail records
						if (insertDetails())
						{
							if (insertPayment(saleVhidx))
							{
								// Stays false when no commit is requested, so TAX_LOOKUP is then
								// written as 0.
								boolean taxLookupCommitSuccess = false;
								if (commitTaxLookup)
								{
									taxLookupCommitSuccess = commitTax(docketNumber);
								}

								try (Statement stmt = SP.sParams.conn.createStatement())
								{
									stmt.executeUpdate("UPDATE RET_TRANH SET TAX_LOOKUP = " + (taxLookupCommitSuccess ? "1" : "0") + " WHERE VHIDX = " + saleVhidx);
								}

								SP.sParams.yTabInsert("RET_TRANH","VHIDX",""+saleVhidx);										
							}
							else
							{
								return false;
							}
						}
						else
						{
							return false;
						}
					}
					else
					{
						return false;
					}
				}
			}

			//	if we got here, we succeeded.
			this.saleVhidx = saleVhidx;
			// Also reached when nothing was taken, with saleVhidx still 0.
			return true;
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}

		return false;
	}

	/**
	 * Uses INSERT ... SELECT to copy the order header. Parameters 1 to 6 replace the key, type,
	 * docket number, store, despatch store and sale type, and parameter 7 picks the source row.
	 * ORIG_TRANIDX takes the order's VHIDX, which links the sale back to its order.
	 */
	private boolean insertHeader(long custOrdVhidx, 
								long saleVhidx, 
								String docketNumber_, 
								long saleWidx, 
								long saleTypeIdx_)
	{
		try (PreparedStatement prepStmtInsert = SP.sParams.conn.prepareStatement(
			"INSERT INTO RET_TRANH(VHIDX, TR_TYPE, DOCKET_NUMBER, WIDX, SREPIDX, CLIENTIDX, MEMBER_GENERATEDIDX, " + 
			"NOTES1, REF1, REF2, REF3, REF4, REF5, REF6, REF7, REF8, REF9, REF10, STAFF_SALE_FLAG, TILL_NUMBER, TRAND, " + 
			"TRANS_NUMBER, \"ACTIVE\", COMPLETE, ORIG_TRANIDX, NOTES2, CORDER, TRANSMEMIDX, TRANSSREPIDX, " + 
			"SALE_DATE, CONNUM, CARRIERIDX, CARRIER_CODE, SERVICETYPE_IDX, DELIVERY_LOCNIDX, BILLING_LOCNIDX, " + 
			"ORIGIN, POINTS_PARTNER_RCIDX, POINTS_PARTNER_NUM, COUNTRY_CODE, DESPATCH_WIDX, SALE_TYPE_IDX) " + 
			"SELECT ?, ?, ?, ?, H.SREPIDX, H.CLIENTIDX, H.MEMBER_GENERATEDIDX, " + 
			"H.NOTES1, H.REF1, H.REF2, H.REF3, H.REF4, H.REF5, H.REF6, H.REF7, H.REF8, H.REF9, H.REF10, H.STAFF_SALE_FLAG, H.TILL_NUMBER, H.TRAND, " + 
			"H.TRANS_NUMBER, H.\"ACTIVE\", H.COMPLETE, H.VHIDX, H.NOTES2, H.CORDER, H.TRANSMEMIDX, H.TRANSSREPIDX, CURRENT_DATE, H.CONNUM, " + 
			"H.CARRIERIDX, H.CARRIER_CODE, H.SERVICETYPE_IDX, DELIVERY_LOCNIDX, BILLING_LOCNIDX, ORIGIN, H.POINTS_PARTNER_RCIDX, H.POINTS_PARTNER_NUM, " + 
			"H.COUNTRY_CODE, ?, ?" + 
			"FROM RET_TRANH H " + 
			"WHERE H.VHIDX = ?"))
		{
			prepStmtInsert.setLong(1, saleVhidx);
			prepStmtInsert.setInt(2, 239);
			prepStmtInsert.setString(3, docketNumber_);
			prepStmtInsert.setLong(4, saleWidx);
			prepStmtInsert.setLong(5, SP.sParams.getStore().getWidx()); // despatched from store
			// A zero sale type is stored as NULL rather than 0.
			if (saleTypeIdx_ != 0)
				prepStmtInsert.setLong(6, saleTypeIdx_);
			else
				prepStmtInsert.setNull(6, Types.INTEGER);
			prepStmtInsert.setLong(7, custOrdVhidx);

			prepStmtInsert.executeUpdate();
			
			//	Need to consume the docket number on the store that owns it.
			if (isOwnedByAnotherStore())
				OmniChannel.consumeDocketNumber(SP.sParams.conn, saleWidx, docketNumber_);
			
			return true;
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}

		return false;
	}

	/**
	 * Each StyleLine's quantity becomes its picked-up quantity, and its packed and pickup
	 * quantities are cleared before the insert. DiscLines are inserted unchanged, and other
	 * objects are skipped. An exception stops the loop, and lines already inserted remain.
	 */
	private boolean insertDetails()
	{
		try
		{
			//	copy customer Order detail to sale detail.
			for (int i=0;i<detailLines.size();i++)
			{
				if (detailLines.elementAt(i) instanceof StyleLine)
				{
					// set line quantity to picked up quantity.
					((StyleLine)detailLines.elementAt(i)).setQty(((StyleLine)detailLines.elementAt(i)).getPickUpQty());
					((StyleLine)detailLines.elementAt(i)).setPackedQty(0.0);	// not applicable for sale.
					((StyleLine)detailLines.elementAt(i)).setPickUpQty(0.0);
					((StyleLine)detailLines.elementAt(i)).db_insertline();
				}
				else if (detailLines.elementAt(i) instanceof DiscLine)
				{
					((DiscLine)detailLines.elementAt(i)).db_insertline();
				}
			}
			
			return true;
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}

		return false;
	}

	/**
	 * The payment amount is derived from the sale's active detail rows. The result therefore
	 * depends on insertDetails having already written them under saleVhidx.
	 */
	private boolean insertPayment(long saleVhidx)
	{
		double total = 0;

		if (SP.sParams.bUsingExtendedTax)
		{
			try (SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT LINE_TYPE, NET, EXT_TAXRATE FROM RET_TRAND WHERE \"ACTIVE\" = 1 AND VHIDX = ? ORDER BY SEQUENCE_NUMBER, VSHIDX", Long.valueOf(saleVhidx)))
			{
				double net = 0, taxRate = 0, tempNet = 0;
				int lineType = 0;
				while (query.next())
				{
					net = query.getDouble(2);
					lineType = query.getInt(1);

					// Lines of type 6 and 7 are grouped with the preceding line and taxed at its
					// rate. Example: a line with net 10.00 at rate 10, followed by a type 6 line
					// with net -1.00, gives a group of 9.00, which adds 9.00 + 0.90 = 9.90 to
					// total.
					if (lineType == 6 || lineType == 7)
					{
						tempNet += net; // line types 6 and 7 are added to the preceding line, using its tax rate
					}
					else
					{
						// A new ordinary line closes the previous group, which is rounded, taxed
						// and added. On the first row tempNet is 0, so nothing is added.
						tempNet = SP.sParams.storeCurrency.round(tempNet); // round it off before we add
						if (tempNet != 0)
							total += SP.sParams.storeCurrency.round(tempNet + ((tempNet * taxRate) / 100));

						tempNet = net;							// set amount to this line's net amount
						taxRate = query.getDouble(3);			// set tax rate to this lines tax rate
					}
				}
				
				// Flushes the last group, which the loop never closes.
				tempNet = SP.sParams.storeCurrency.round(tempNet);
				if (tempNet != 0)
					total += SP.sParams.storeCurrency.round(tempNet + ((tempNet * taxRate) / 100));
			}
			catch (Exception e)
			{
				PosUtils.logError(e);
				return false;
			}
		}
		else
		{
			// Without extended tax, the total is the plain SUM(NET), left at 0 if no row is
			// returned.
			try (SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT SUM(NET) FROM RET_TRAND WHERE \"ACTIVE\" = 1 AND VHIDX = " + saleVhidx))
			{
				if (query.next())
				{
					total = query.getDouble(1);
				}
			}
			catch (Exception e)
			{
				PosUtils.logError(e);
				return false;
			}
		}
	
		//	insert a payment for the total.
		try (PreparedStatement prepStmtInsert = SP.sParams.conn.prepareStatement("INSERT INTO RET_TRANP(VSHIDX, VHIDX, \"ACTIVE\", PAYMENT_AMOUNT, PAYMENT_TYPEIDX, SEQUENCE_NUMBER, CASHOUT_AMOUNT, CRDT) VALUES(?, ?, 1, ?, ?, 0, 0, CURRENT_TIMESTAMP)"))
		{
			prepStmtInsert.setLong(1, SP.sParams.nextVal("XRET_TRANP"));
			prepStmtInsert.setLong(2, saleVhidx);
			prepStmtInsert.setDouble(3, total);
			prepStmtInsert.setLong(4, 730L);
			prepStmtInsert.executeUpdate();
			return true;
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}

		return false;
	}
	
	/**
	 * Returns false with taxLookupError empty when the factory returns no tax lookup. When the
	 * commit is rejected, it stores the lookup's last error message.
	 */
	private boolean commitTax(String docketNumber_)
	{
		taxLookupError = "";		
		ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();
	
		if (taxLookup != null)
		{
			
			EftposUtils.debugPoint(frSales, "Getting Extended Tax Rate from 3rd Party\nVHIDX: " + saleVhidx + ", Complete: 1, Docket Number: " + docketNumber_ );
			TaxLookupPerson taxPerson = new TaxLookupPerson(frSales.getPerson());
			TaxLookupDeliveryInfo taxDelivInfo = new TaxLookupDeliveryInfo(frSales.deliveryInfo, frSales.despatchInfo);
			
			// Commit tax on the sale lines with a non-zero quantity
			Vector<StyleLine> styleLines = getTaxLookupStyleLines();
	
			// The document identifier is "D", followed by the store number and then the docket
			// number.
			if (taxLookup.commitTax(
					"D" + SP.sParams.getStore().getStoreNo() + docketNumber_, 
					false, 
					SP.getRS("Customer_Order_Pickup"), 
					frSales.getUser().getMemName(),
					styleLines,
					taxPerson,
					taxDelivInfo,
					true))
				return true;
			else
				taxLookupError = taxLookup.getLastErrorMessage();
		}

		return false;
	}

	/**
	 * Only StyleLines with a non-zero quantity are sent. After insertDetails, these quantities are
	 * the picked-up ones, so lines with nothing picked up are excluded.
	 */
	private Vector<StyleLine> getTaxLookupStyleLines()
	{
		Vector<StyleLine> styleLines = new Vector<StyleLine>();
		
		for (Object line : detailLines)
		{
			if (line instanceof StyleLine)
			{
				StyleLine styleLine = (StyleLine)line;
				
				if (styleLine.getQty() != 0)
					styleLines.add(styleLine);
			}
		}
		
		return styleLines;
	}
		
	public String getTaxLookupError()
	{
		return taxLookupError;
	}
	
	/**
	 * An ownerWidx of zero or below means the order has no separate owning store.
	 */
	private boolean isOwnedByAnotherStore()
	{
		return (ownerWidx > 0) && (ownerWidx != SP.sParams.getStore().getWidx());
	}
}
