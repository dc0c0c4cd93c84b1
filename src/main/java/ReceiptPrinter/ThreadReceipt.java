/*
 * Prints one docket on a worker thread; run calls print and hands any exception to the error
 * handler. The constructor names the transaction and owner. setParams chooses the docket type,
 * customer element, free text and printing user, and must be called before the thread starts.
 * print checks the printer port and picks the currency format. It then prints the text alone for
 * PRINT_TEXT, or loads the header, lines and payments into fields. It prints an optional logo,
 * each copy through printDocket, and may open the cash drawer. The loaded fields, total above all,
 * are shared state: getNumCopies, getTitle and getDocketTexts read total, so loading must finish
 * before copies are counted.
 */
package ReceiptPrinter;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.User;

import org.jdom.Element;

/**
 * Prints a docket (Receipt) on its own thread, so that the caller can stop waiting when the printer
 * does not answer.
 *
 * The docket of a transaction (RET_TRANH nTransIdx) has the store header and POS_DOCKET_TEXT header,
 * the title of the docket type, docket / sales rep / date, the customer, the lines (RET_TRAND, or
 * RET_STTD for a stock take), the total, the payments (RET_TRANP), the legal and terms texts of the
 * docket type and the footer. It is printed NUM_POS_DOCKETS times for its type (once for a reprint)
 * to the STOREPARAMS printer port, and the cash drawer is opened when a payment type of the sale
 * opens the till. PRINT_TEXT dockets print the given text only.
 */
public class ThreadReceipt extends Thread
{
	private Connection conn;
	/**
	 * RET_TRANH VHIDX of the transaction; 0 skips all loading, so the docket prints with empty
	 * header fields and no lines.
	 */
	private long nTransIdx;
	/**
	 * When non-zero, the currency format of this owner is used instead of the default one.
	 */
	private long nOwnerWidx;
	private boolean reprint;
	private IOErrorHandler errorHandler;

	/**
	 * SALE unless setParams gives another type.
	 */
	private Gen.DocketType docketType = Gen.DocketType.SALE;
	/**
	 * Customer attributes such as firstname, surname and the address parts, read by printCustomer;
	 * null leaves only the customer name from the database.
	 */
	private Element element;
	private long vshidx;
	/**
	 * Printed only for PRINT_TEXT dockets.
	 */
	private String sText;
	private boolean printCustAddr;
	private User printedByUser;

	// the transaction header
	private String storeNo = "";
	/**
	 * Start as empty strings so the isEmpty tests in printDocket hold when loadHeader finds no row
	 * or is not called.
	 */
	private String docketNumber = "";
	private String transNumber = "";
	private String tillNumber = "";
	private Timestamp trand;
	private int trType;
	private String salesRep = "";
	private String customerName = "";
	private String toName = "", fromName = "";
	private String notes = "";

	private Vector<Detail> vDetails = new Vector<>();
	/**
	 * All payments in sequence order. vInternalTenders holds some of these same RcptTen objects,
	 * which is what its contains test in printDocket relies on.
	 */
	private Vector<RcptTen> vTenders = new Vector<>();
	// the program's own pay types (lay-by and order deposits, balances): never change given
	private Vector<RcptTen> vInternalTenders = new Vector<>();
	/**
	 * Sum of the item lines' nNet from loadDetails; it stays 0 for stock takes and when nothing is
	 * loaded. A negative total makes a SALE a refund for the title, copy count and legal texts.
	 */
	private double total;

	/**
	 * Set in print before any docket is printed.
	 */
	private DecimalFormat money;

	public ThreadReceipt(final Connection conn, final long nTransIdx, final long nOwnerWidx, final boolean reprint,
			final IOErrorHandler errorHandler)
	{
		this.conn = conn;
		this.nTransIdx = nTransIdx;
		this.nOwnerWidx = nOwnerWidx;
		this.reprint = reprint;
		this.errorHandler = errorHandler;
	}

	/**
	 * The fields are read by print on the worker thread, so this call has to come before start()
	 * to take effect.
	 */
	public void setParams(final Gen.DocketType docketType, final Element element, final long vshidx, final String sText,
			final boolean printCustAddr, final User printedByUser)
	{
		this.docketType = docketType;
		this.element = element;
		this.vshidx = vshidx;
		this.sText = sText;
		this.printCustAddr = printCustAddr;
		this.printedByUser = printedByUser;
	}

	/**
	 * Database and printer failures are logged and stored in errorHandler; the thread ends
	 * normally either way.
	 */
	@Override
	public void run()
	{
		try
		{
			print();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
			errorHandler.setError(e);
		}
	}

	private void print() throws Exception
	{
		String port = Gen.NullToEmpty(StoreDetails.getString("printerport"));
		String font = Gen.NullToEmpty(StoreDetails.getString("printerfont"));
		// Without a port, the error is reported and nothing is printed, including no logo and no
		// drawer kick.
		if (port.isEmpty())
		{
			errorHandler.setError(StoreParams.res.getString("no_printer_port"));
			return;
		}

		StringBuffer totFmt = new StringBuffer();
		StringBuffer detFmt = new StringBuffer();
		StringBuffer prec = new StringBuffer();
		if (nOwnerWidx != 0)
			Gen.getCurrencyFmt(conn, nOwnerWidx, totFmt, detFmt, prec);
		else
			Gen.getCurrencyFmt(conn, totFmt, detFmt, prec);
		// An empty detail format falls back to "#,##0.00", so 12.5 prints as "12.50".
		money = new DecimalFormat(detFmt.length() > 0 ? detFmt.toString() : "#,##0.00");

		// Free text skips all loading, prints once with no header, and never opens the drawer.
		if (docketType == Gen.DocketType.PRINT_TEXT)
		{
			try (PrintReceipt r = new PrintReceipt(port, font))
			{
				r.PrintString(Gen.NullToEmpty(sText) + "\n");
				r.FeedAndCut();
			}
			return;
		}

		if (nTransIdx != 0)
		{
			loadHeader();
			// Stock takes read RET_STTD and leave total at 0, so they never count as refunds.
			if (docketType == Gen.DocketType.STOCKTAKE)
				loadStockTakeLines();
			else
				loadDetails();
			loadTenders();
		}

		// the docket logo (Settings docketImage under STOREPARAMS.IMAGEPATH) goes before the docket
		String imagePath = SP.sParams == null ? "" : Gen.NullToEmpty(SP.sParams.imagepath);
		// The logo goes straight to the port before the PrintReceipt is opened, so it comes out
		// once ahead of the first copy and not for every copy.
		if (isSaleDocket() && printsDocket() && !imagePath.isEmpty())
			Gen.PrintImage(port, imagePath);

		Gen.populateNumCopies(conn);
		// A reprint is always one copy; otherwise the configured count applies, floored at one.
		int copies = reprint ? 1 : Math.max(getNumCopies(), 1);
		Comments comments = new Comments(conn);

		try (PrintReceipt r = new PrintReceipt(port, font))
		{
			// printsDocket in the loop condition makes the copy count zero for an open-till docket
			// when printing is turned off, while the drawer below still opens.
			for (int copy = 0; copy < copies && printsDocket(); copy++)
			{
				printDocket(r, comments);
			}
			// The drawer always opens for an open-till docket. For other dockets it opens only on
			// a first print, never a reprint, of a loaded sale-type transaction that
			// Gen.openTillRequired approves.
			if (docketType == Gen.DocketType.OPEN_TILL_DOCKET || (!reprint && nTransIdx != 0 && isSaleDocket() && Gen.openTillRequired(conn, nTransIdx)))
			{
				r.OpenCashDrawer();
			}
		}
	}

	// the open till docket opens the cash drawer, and prints only when PRINT_DOCKET_ON_OPEN_TILL is set
	private boolean printsDocket()
	{
		return docketType != Gen.DocketType.OPEN_TILL_DOCKET
				|| SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PRINT_DOCKET_ON_OPEN_TILL);
	}

	private boolean isSaleDocket()
	{
		// The docket types that take or pay out money; only these get the logo and can open the
		// drawer.
		return docketType == Gen.DocketType.SALE || docketType == Gen.DocketType.LAYBY
				|| docketType == Gen.DocketType.SPECIAL_ORDER || docketType == Gen.DocketType.CUST_ORDER
				|| docketType == Gen.DocketType.ACCOUNT_PAYMENT || docketType == Gen.DocketType.WITHDRAWAL
				|| docketType == Gen.DocketType.EXPENSE || docketType == Gen.DocketType.OPEN_TILL_DOCKET;
	}

	/**
	 * Reads total, so it must run after loadDetails. A SALE with a total of -20 uses
	 * RETURNS_CUST_COPIES; types not listed, such as STOCKTAKE or WITHDRAWAL, get one copy.
	 */
	private int getNumCopies()
	{
		switch (docketType)
		{
			case SALE:
				return total < 0 ? Gen.RETURNS_CUST_COPIES : Gen.SALES_COPIES;
			case GIFT_PURCHASE_DOCKET:
				return 1;
			case LAYBY:
				return Gen.LAYBYS_CUST_COPIES;
			case SPECIAL_ORDER:
				return Gen.SPECIAL_ORDERS_CUST_COPIES;
			case CUST_ORDER:
				return Gen.CUST_ORDERS_CUST_COPIES;
			case TRANSFER_IN:
				return Gen.TRANSFERS_IN_COPIES;
			case TRANSFER_OUT:
				return Gen.TRANSFERS_OUT_COPIES;
			case CUSTRES:
				return Gen.RESERVATIONS_CUST_COPIES;
			case STORERES:
				return Gen.RESERVATIONS_STORE_COPIES;
			case ACCOUNT_PAYMENT:
				return Gen.DEBTOR_SALES_COPIES;
			default:
				return 1;
		}
	}

	/**
	 * Layby, special order and customer order titles append a letter and the transaction number,
	 * so layby number "105" gives the Layby text followed by " L105". Types not listed get an
	 * empty title line.
	 */
	private String getTitle()
	{
		switch (docketType)
		{
			case SALE:
				return total < 0 ? res("Refund") : res("Tax_Invoice");
			case GIFT_PURCHASE_DOCKET:
				return res("Gift_Receipt");
			case LAYBY:
				return res("Layby") + " L" + transNumber;
			case SPECIAL_ORDER:
				return res("Special_Order") + " S" + transNumber;
			case CUST_ORDER:
				return res("Customer_Order") + " O" + transNumber;
			case TRANSFER_IN:
				return res("Transfer_In") + " " + transNumber;
			case TRANSFER_OUT:
				return res("Transfer_Out") + " " + transNumber;
			case TRANSFER_CHECKLIST:
				return res("Transfer_Checklist") + " " + transNumber;
			case STOCKTAKE:
				return res("Stock_Take");
			case WITHDRAWAL:
				return res("Withdrawal");
			case EXPENSE:
				return res("Expense");
			case CUSTRES:
			case STORERES:
				return res("Reservation");
			case ACCOUNT_PAYMENT:
				return res("account_payment");
			case CUST_ORDER_PICKLIST:
				return res("Customer_Order_Picklist");
			case OPEN_TILL_DOCKET:
				return res("Open_Till");
			case STOCK_RECEIPT_UNEXPECTED:
				return res("Stock_Receipt_Unexpected");
			default:
				return "";
		}
	}

	private static String res(final String key)
	{
		return StoreParams.res.getString(key);
	}

	/**
	 * Left outer joins keep the header row when the store, rep, customer, destination or source is
	 * missing, and those values come back as empty strings. The destination and source names are
	 * joined only when they differ from the transaction's own warehouse, and the supplier name
	 * fills in when there is no destination. With no matching row, every field keeps its default.
	 */
	private void loadHeader() throws Exception
	{
		try (SqlQuery sql = new SqlQuery(conn, "SELECT W.STORENO, H.DOCKET_NUMBER, H.TRANS_NUMBER, H.TILL_NUMBER, H.TRAND, "
				+ "H.TR_TYPE, TRIM(COALESCE(R.FIRSTNAME, '') || ' ' || COALESCE(R.SURNAME, '')), "
				+ "TRIM(COALESCE(C.FIRSTNAME, '') || ' ' || COALESCE(C.SURNAME, '')), H.NOTES1, "
				+ "COALESCE(TW.NAME, SU.NAME), FW.NAME "
				+ "FROM RET_TRANH H LEFT OUTER JOIN WHSE W ON W.WIDX = H.WIDX "
				+ "LEFT OUTER JOIN REFCODE TW ON TW.RCIDX = H.TO_WIDX AND H.TO_WIDX <> H.WIDX "
				+ "LEFT OUTER JOIN SUPPLIER SU ON SU.SUPPLIERIDX = H.SUPPLIERIDX "
				+ "LEFT OUTER JOIN REFCODE FW ON FW.RCIDX = H.FROM_WIDX AND H.FROM_WIDX <> H.WIDX "
				+ "LEFT OUTER JOIN PERSON R ON R.PERIDX = H.SREPIDX "
				+ "LEFT OUTER JOIN PERSON C ON C.PERIDX = H.CLIENTIDX "
				+ "WHERE H.VHIDX = " + nTransIdx))
		{
			if (sql.next())
			{
				storeNo = Gen.NullToEmpty(sql.getString(1));
				docketNumber = Gen.NullToEmpty(sql.getString(2));
				transNumber = Gen.NullToEmpty(sql.getString(3));
				tillNumber = Gen.NullToEmpty(sql.getString(4));
				trand = sql.getTimestamp(5);
				trType = sql.getInt(6);
				salesRep = Gen.NullToEmpty(sql.getString(7));
				customerName = Gen.NullToEmpty(sql.getString(8));
				notes = Gen.NullToEmpty(sql.getString(9));
				toName = Gen.NullToEmpty(sql.getString(10));
				fromName = Gen.NullToEmpty(sql.getString(11));
			}
		}
	}

	private void loadDetails() throws Exception
	{
		// Clearing here keeps a second load from duplicating lines or adding to the old total.
		vDetails.clear();
		total = 0;
		try (SqlQuery sql = new SqlQuery(conn, "SELECT D.SKUIDX, COALESCE(S.STYLECODE, LC.NAME), TRIM(COALESCE(D.DESCRIP1, S.NAME) || ' ' || COALESCE(D.GVNUM, '')), C.CLRNAME, K.SIZEVAL, "
				+ "D.QTY, D.NET, D.PRICE, D.DISCOUNT, D.LINE_TYPE, D.TAXPER, D.DISCOUNT_PER, DR.NAME "
				+ "FROM RET_TRAND D LEFT OUTER JOIN SKU K ON K.SKUIDX = D.SKUIDX "
				+ "LEFT OUTER JOIN CLR C ON C.CLRIDX = K.CLRIDX "
				+ "LEFT OUTER JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX "
				+ "LEFT OUTER JOIN REFCODE DR ON DR.RCIDX = D.DISCOUNT_REASIDX "
				+ "LEFT OUTER JOIN REFCODE LC ON LC.RCIDX = D.LINE_CODE "
				+ "WHERE D.\"ACTIVE\" = 1 AND D.VHIDX = " + nTransIdx + " ORDER BY D.SEQUENCE_NUMBER"))
		{
			while (sql.next())
			{
				int lineType = sql.getInt(10);
				// Line types 0 and 2 are items; any other type becomes a discount on the previous
				// item. A discount row that comes before any item is kept as an item line.
				if (lineType != 0 && lineType != 2 && !vDetails.isEmpty())
				{
					// a discount line applies to the line before it
					Disc disc = new Disc();
					// The line's description is the discount name when present; otherwise the
					// Discount resource text is used. Type 7 marks a loyalty discount.
					disc.sDiscName = Gen.NullToEmpty(sql.getString(3)).isEmpty() ? res("Discount") : sql.getString(3);
					disc.sDiscReason = Gen.NullToEmpty(sql.getString(13));
					// The discount amount comes from the NET column and is not added to total,
					// which sums item lines only.
					disc.nDiscAmt = sql.getDouble(7);
					disc.bLoyalty = lineType == 7;
					vDetails.lastElement().vDiscounts.add(disc);
					continue;
				}
				Detail d = new Detail();
				d.nSkuIdx = sql.getLong(1);
				d.sStyleCode = Gen.NullToEmpty(sql.getString(2));
				d.sStyleName = Gen.NullToEmpty(sql.getString(3));
				d.sClrName = Gen.NullToEmpty(sql.getString(4));
				d.sSizeVal = Gen.NullToEmpty(sql.getString(5));
				d.nQty = sql.getDouble(6);
				d.nNet = sql.getDouble(7);
				d.nPrice = sql.getDouble(8);
				d.nTaxPer = sql.getDouble(11);
				// Set before fixValues so that call sees whether this is a gift docket.
				d.giftProduct = docketType == Gen.DocketType.GIFT_PURCHASE_DOCKET;
				d.fixValues();
				vDetails.add(d);
				// Added after fixValues, so total uses the value as that call leaves it.
				total += d.nNet;
			}
		}
	}

	private void loadStockTakeLines() throws Exception
	{
		vDetails.clear();
		// Stock take rows have no prices and are ordered by style code, colour and size sequence;
		// total is left unchanged.
		try (SqlQuery sql = new SqlQuery(conn, "SELECT T.SKUIDX, S.STYLECODE, S.NAME, C.CLRNAME, K.SIZEVAL, T.QTY "
				+ "FROM RET_STTD T LEFT OUTER JOIN SKU K ON K.SKUIDX = T.SKUIDX "
				+ "LEFT OUTER JOIN CLR C ON C.CLRIDX = K.CLRIDX "
				+ "LEFT OUTER JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX "
				+ "WHERE T.VHIDX = " + nTransIdx + " ORDER BY S.STYLECODE, C.CLRNAME, K.SIZESEQ"))
		{
			while (sql.next())
			{
				Detail d = new Detail();
				d.nSkuIdx = sql.getLong(1);
				d.sStyleCode = Gen.NullToEmpty(sql.getString(2));
				d.sStyleName = Gen.NullToEmpty(sql.getString(3));
				d.sClrName = Gen.NullToEmpty(sql.getString(4));
				d.sSizeVal = Gen.NullToEmpty(sql.getString(5));
				d.nQty = sql.getDouble(6);
				vDetails.add(d);
			}
		}
	}

	private void loadTenders() throws Exception
	{
		vTenders.clear();
		vInternalTenders.clear();
		// Pay types with EXCLUDE = 1 are the program's own and also go into vInternalTenders. A
		// payment with no pay type row gets 0 from COALESCE and counts as an ordinary tender.
		try (SqlQuery sql = new SqlQuery(conn, "SELECT P.PAYMENT_TYPEIDX, P.PAYMENT_AMOUNT, P.PAYMENT_NUM, P.STAN, COALESCE(T.EXCLUDE, 0) "
				+ "FROM RET_TRANP P LEFT JOIN RET_PAY_TYPES T ON T.RCIDX = P.PAYMENT_TYPEIDX "
				+ "WHERE P.\"ACTIVE\" = 1 AND P.VHIDX = " + nTransIdx + " ORDER BY P.SEQUENCE_NUMBER"))
		{
			while (sql.next())
			{
				RcptTen t = new RcptTen();
				t.nPayType = sql.getLong(1);
				t.nPayAmt = sql.getDouble(2);
				t.sPayNumber = Gen.NullToEmpty(sql.getString(3));
				t.sStan = Gen.NullToEmpty(sql.getString(4));
				vTenders.add(t);
				if (sql.getInt(5) == 1)
					vInternalTenders.add(t);
			}
		}
		// Pay type names are looked up one tender at a time, after the payment query has been
		// closed.
		for (RcptTen t : vTenders)
		{
			t.sPayTypeName = Gen.NullToEmpty(Gen.getPayTypeName(Long.toString(t.nPayType), conn));
		}
	}

	private void printDocket(final PrintReceipt r, final Comments comments)
	{
		// the lines are laid out for font A (the font of the docket's body), the same for every copy
		r.PrintString(PrintReceipt.fontANormal);
		int width = r.getLineWidth();
		// Amounts take 12 columns; on a 42-column line a priced item row is 22 columns of colour
		// and size, 8 of quantity and 12 of amount.
		int amtWidth = 12;

		// store header
		r.PrintString(PrintReceipt.jCentre);
		r.PrintString(PrintReceipt.fontADoubleHeight);
		// The trade name is preferred, and the store name is used when it is empty.
		r.PrintString(Gen.NullToEmpty(StoreDetails.getString("tradename")).isEmpty()
				? Gen.NullToEmpty(StoreDetails.getString("storename")) + "\n"
				: StoreDetails.getString("tradename") + "\n");
		r.PrintString(PrintReceipt.fontANormal);
		printIfAny(r, StoreDetails.getString("adrs1"));
		printIfAny(r, StoreDetails.getString("adrs2"));
		// City, state and postcode share one line; printIfAny drops it when all three are empty.
		printIfAny(r, (Gen.NullToEmpty(StoreDetails.getString("city")) + " " + Gen.NullToEmpty(StoreDetails.getString("state"))
				+ " " + Gen.NullToEmpty(StoreDetails.getString("postcode"))).trim());
		String linkidx = StoreDetails.getString("linkidx");
		// The phone line needs both a link index and a MAIN number found for it.
		if (linkidx != null && !linkidx.isEmpty())
		{
			PhNums phNums = new PhNums(linkidx);
			phNums.loadPhoneNumbers(conn);
			if (phNums.getString(PhNums.MAIN) != null)
				r.PrintString(MessageFormat.format(res("Phone_"), phNums.getString(PhNums.MAIN)) + "\n");
		}
		if (!Gen.NullToEmpty(StoreDetails.getString("abn")).isEmpty())
			r.PrintString(MessageFormat.format(res("ABN_"), StoreDetails.getString("abn")) + "\n");
		String hdr = comments.getString(Comments.DocketTextType.DOCKET_HDR);
		if (!Gen.NullToEmpty(hdr).isEmpty())
			r.PrintCommentString(hdr);

		// title
		r.Feed(1);
		r.PrintString(PrintReceipt.fontABold + getTitle() + PrintReceipt.fontANormal + "\n");
		if (reprint)
			r.PrintString(res("Reprint") + "\n");
		r.PrintString(PrintReceipt.jLeft);

		// docket, sales rep and date
		String dateTime = trand == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(trand);
		// The docket id uses the same "D" + store + docket form as the barcode at the foot of the
		// docket.
		if (!docketNumber.isEmpty())
			r.PrintString(r.FormatDetailHdr("D" + storeNo + docketNumber, salesRep, dateTime) + "\n");
		if (!tillNumber.isEmpty())
			r.PrintString(r.FormatLeft(res("Till"), 16) + tillNumber + "\n");
		// Printed only when setParams supplied the user.
		if (printedByUser != null)
			r.PrintString(r.FormatLeft(res("Served_by"), 16) + printedByUser.getMemName() + "\n");

		// where a transfer goes to (store or supplier) or comes from
		if (docketType == Gen.DocketType.TRANSFER_OUT && !toName.isEmpty())
			r.PrintString(r.FormatLeft(res("To"), 16) + toName + "\n");
		if (docketType == Gen.DocketType.TRANSFER_IN && !fromName.isEmpty())
			r.PrintString(r.FormatLeft(res("From"), 16) + fromName + "\n");

		// customer
		printCustomer(r);
		if (!notes.isEmpty() && (docketType == Gen.DocketType.WITHDRAWAL || docketType == Gen.DocketType.EXPENSE))
			r.PrintCommentString(notes);

		r.PrintString(PrintReceipt.fullHorizontalLine + "\n");

		// lines
		boolean showPrices = docketType != Gen.DocketType.GIFT_PURCHASE_DOCKET && docketType != Gen.DocketType.STOCKTAKE
				&& docketType != Gen.DocketType.TRANSFER_CHECKLIST && docketType != Gen.DocketType.CUST_ORDER_PICKLIST;
		double totalQty = 0;
		for (Detail d : vDetails)
		{
			String desc = (d.sStyleCode + " " + d.sStyleName).trim();
			r.PrintString(r.FormatLeft(desc, width) + "\n");
			String clrSize = ("  " + d.sClrName + " " + d.sSizeVal);
			String qty = formatQty(d.nQty);
			if (showPrices)
			{
				// The amount shown is the item's net less its attached discounts; a net of 50 with
				// one discount of 5 shows 45.00, and each discount follows on its own row.
				r.PrintString(r.FormatLeft(clrSize, width - amtWidth - 8) + r.FormatRight(qty, 8)
						+ r.FormatRight(money.format(d.nNet - discTotal(d)), amtWidth) + "\n");
				for (Disc disc : d.vDiscounts)
				{
					String discName = (disc.sDiscName + " " + disc.sDiscReason).trim();
					r.PrintString(r.FormatLeft("  " + discName, width - amtWidth)
							+ r.FormatRight(money.format(disc.nDiscAmt), amtWidth) + "\n");
				}
			}
			else
			{
				r.PrintString(r.FormatLeft(clrSize, width - 8) + r.FormatRight(qty, 8) + "\n");
			}
			totalQty += d.nQty;
		}
		// The separator is printed only when lines were printed above it.
		if (!vDetails.isEmpty())
			r.PrintString(PrintReceipt.fullHorizontalLine + "\n");

		// The total block is left off withdrawals, expenses and open-till dockets. Dockets without
		// prices show a quantity total instead, but only when there are lines.
		if (showPrices && docketType != Gen.DocketType.WITHDRAWAL && docketType != Gen.DocketType.EXPENSE
				&& docketType != Gen.DocketType.OPEN_TILL_DOCKET)
		{
			r.PrintString(PrintReceipt.fontABold + r.FormatLeft(res("Total"), width - amtWidth)
					+ r.FormatRight(money.format(total), amtWidth) + PrintReceipt.fontANormal + "\n");
			// The tax line appears on sale dockets only, including refunds.
			if (docketType == Gen.DocketType.SALE)
				r.PrintString(r.FormatLeft(res("including_tax"), width - amtWidth) + r.FormatRight(money.format(taxTotal()), amtWidth) + "\n");
		}
		else if (!vDetails.isEmpty())
		{
			r.PrintString(r.FormatLeft(res("Qty"), width - 8) + r.FormatRight(formatQty(totalQty), 8) + "\n");
		}

		// payments
		if (docketType != Gen.DocketType.GIFT_PURCHASE_DOCKET)
		{
			for (RcptTen t : vTenders)
			{
				String name = t.sPayTypeName;
				// A negative payment on a sale with a non-negative total is labelled as change, so
				// a total of 45 with a cash line of -5 reads as change in cash. Refunds,
				// withdrawals, expenses and internal pay types keep the plain name.
				if (t.nPayAmt < 0 && total >= 0 && docketType != Gen.DocketType.WITHDRAWAL && docketType != Gen.DocketType.EXPENSE
						&& !vInternalTenders.contains(t))
					name = res("Change") + " " + name;
				if (!t.sPayNumber.isEmpty())
					name += " " + t.sPayNumber;
				r.PrintString(r.FormatLeft(name, width - amtWidth) + r.FormatRight(money.format(t.nPayAmt), amtWidth) + "\n");
				if (!t.sStan.isEmpty())
					r.PrintString(r.FormatLeft("  STAN " + t.sStan, width) + "\n");
			}
		}

		// legal and terms texts, footer
		r.Feed(1);
		r.PrintString(PrintReceipt.jCentre);
		// The texts print in the order getDocketTexts returns, and empty texts are skipped.
		for (Comments.DocketTextType type : getDocketTexts())
		{
			String text = comments.getString(type);
			if (!Gen.NullToEmpty(text).isEmpty())
				r.PrintCommentString(text);
		}
		// A CODE39 barcode of the docket id, left off stock takes and dockets without a docket
		// number.
		if (!docketNumber.isEmpty() && docketType != Gen.DocketType.STOCKTAKE)
			r.PrintBarcode(PrintReceipt.EPSON_barCODE39, "D" + storeNo + docketNumber, "A", true);
		String ftr = comments.getString(Comments.DocketTextType.DOCKET_FTR);
		if (!Gen.NullToEmpty(ftr).isEmpty())
			r.PrintCommentString(ftr);
		r.PrintString(PrintReceipt.jLeft);
		// Each copy ends with its own feed and cut.
		r.FeedAndCut();
	}

	private Vector<Comments.DocketTextType> getDocketTexts()
	{
		Vector<Comments.DocketTextType> v = new Vector<>();
		switch (docketType)
		{
			case SALE:
				// A negative sale total selects the credit terms and then the credit legal text in
				// place of the sale legal text.
				if (total < 0)
				{
					v.add(Comments.DocketTextType.CREDIT_TERMS);
					v.add(Comments.DocketTextType.CREDIT_LEGAL);
				}
				else
				{
					v.add(Comments.DocketTextType.SALE_LEGAL);
				}
				break;
			case LAYBY:
				v.add(Comments.DocketTextType.LAYBY_TERMS);
				v.add(Comments.DocketTextType.LAYBY_LEGAL);
				break;
			case SPECIAL_ORDER:
				v.add(Comments.DocketTextType.SPECIAL_ORDER_TERMS);
				v.add(Comments.DocketTextType.SPECIAL_ORDER_LEGAL);
				break;
			case CUST_ORDER:
				v.add(Comments.DocketTextType.CUST_ORDER_TERMS);
				v.add(Comments.DocketTextType.CUST_ORDER_LEGAL);
				break;
			case TRANSFER_IN:
			case TRANSFER_OUT:
				v.add(Comments.DocketTextType.TRANSFER);
				break;
			case STOCKTAKE:
				v.add(Comments.DocketTextType.STK_TAKE);
				break;
			case CUSTRES:
			case STORERES:
				v.add(Comments.DocketTextType.RESERVATION);
				break;
			default:
				break;
		}
		return v;
	}

	private void printCustomer(final PrintReceipt r)
	{
		String name = customerName;
		// When the element has a firstname attribute it replaces the database name. If both
		// firstname and surname are empty, the name is empty and no customer line prints.
		if (element != null && element.getAttributeValue("firstname") != null)
		{
			name = (Gen.NullToEmpty(element.getAttributeValue("firstname")) + " "
					+ Gen.NullToEmpty(element.getAttributeValue("surname"))).trim();
		}
		if (!name.isEmpty())
			r.PrintString(r.FormatLeft(res("Customer"), 16) + name + "\n");
		// The address is printed when asked for, and always for store reservations, laybys and
		// customer orders, but only when an element was given.
		if ((printCustAddr || docketType == Gen.DocketType.STORERES || docketType == Gen.DocketType.LAYBY
				|| docketType == Gen.DocketType.CUST_ORDER) && element != null)
		{
			printIfAny(r, element.getAttributeValue("adrs1"));
			printIfAny(r, element.getAttributeValue("adrs2"));
			printIfAny(r, (Gen.NullToEmpty(element.getAttributeValue("city")) + " "
					+ Gen.NullToEmpty(element.getAttributeValue("state")) + " "
					+ Gen.NullToEmpty(element.getAttributeValue("postcode"))).trim());
		}
	}

	private static void printIfAny(final PrintReceipt r, final String s)
	{
		// Blank values are skipped, and the rest are printed trimmed.
		if (s != null && !s.trim().isEmpty())
			r.PrintString(s.trim() + "\n");
	}

	private static double discTotal(final Detail d)
	{
		double disc = 0;
		for (Disc x : d.vDiscounts)
		{
			disc += x.nDiscAmt;
		}
		return disc;
	}

	// the prices include the tax: the tax of each line at its rate
	private double taxTotal()
	{
		double tax = 0;
		for (Detail d : vDetails)
		{
			// The tax is taken out of the tax-inclusive net at the line's rate; a net of 110 at 10
			// percent gives 110 - 110 / 1.1 = 10.
			tax += d.nNet - d.nNet / (1 + d.nTaxPer / 100);
		}
		return tax;
	}

	private static String formatQty(final double qty)
	{
		// Whole quantities print without decimals, so 2.0 gives "2" and -1.0 gives "-1", while 1.5
		// stays "1.5".
		if (qty == Math.rint(qty))
			return Long.toString((long) qty);
		return Double.toString(qty);
	}
}
