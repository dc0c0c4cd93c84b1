/*
 * Prints the end-of-day report for one till balance docket on a worker thread; run calls print and
 * hands any exception to the error handler. print first reads the active till balance header
 * (transaction type 564) for the docket number, and stops with an error if none is found. It then
 * counts the other active transactions on the same till whose EOD_DOCKET is this docket, and sums
 * their payments by pay type as takings. The payments posted on the till balance header itself are
 * summed as variances. With the currency format, copy count, printer port and font, it prints the
 * report through one PrintReceipt, repeating the whole slip for each copy.
 */
package ReceiptPrinter;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.tillbalance.TillBalanceUtils.TillBalanceType;

/**
 * Prints the end of day report of a till balance (FrTillBalance, through EODReport) on its own
 * thread, so that the caller can stop waiting when the printer does not answer.
 *
 * The report shows the till balance transaction (docket, till, time, bank bag), the number of
 * transactions it closed (RET_TRANH.EOD_DOCKET = its docket), their takings by pay type, and the
 * variances posted as payments of the till balance itself. Printed NUM_POS_DOCKETS "EOD" times.
 */
public class ThreadEODReport extends Thread {

    /**
     * TR_TYPE value that marks a till balance header; the header query accepts only rows of this
     * type.
     */
    private static final int TILL_BALANCE = 564;

    /**
     * Set once by the constructor and read only by print, which runs on this thread, so the
     * connection is used from this thread while the report is built.
     */
    private Connection conn;
    private String docknum;
    private boolean reprint;
    private IOErrorHandler errorHandler;

    public ThreadEODReport(Connection conn, String docknum, boolean reprint, IOErrorHandler errorHandler) {
        this.conn = conn;
        this.docknum = docknum;
        this.reprint = reprint;
        this.errorHandler = errorHandler;
    }

    /**
     * Any failure, whether from the database or the printer, is logged and stored in errorHandler
     * instead of propagating, so the thread always ends normally and the caller reads the outcome
     * from the handler.
     */
    @Override
    public void run() {
        try {
            print();
        } catch (Exception e) {
            PosUtils.logError(e);
            errorHandler.setError(e);
        }
    }

    private void print() throws Exception {
        long vhidx = 0;
        String till = "";
        String bankBag = "";
        String storeNo = "";
        Timestamp trand = null;
        // Only a fallback: if no header row matches, print returns before the type is used, and
        // otherwise column 6 replaces it.
        TillBalanceType type = TillBalanceType.END_OF_DAY;
        try (SqlQuery sql = new SqlQuery(conn, "SELECT H.VHIDX, H.TILL_NUMBER, H.TRAND, H.BANK_BAG_NUM, W.STORENO, H.TILL_BALANCE_TYPE "
                + "FROM RET_TRANH H LEFT OUTER JOIN WHSE W ON W.WIDX = H.WIDX "
                + "WHERE H.DOCKET_NUMBER = ? AND H.TR_TYPE = " + TILL_BALANCE + " AND H.\"ACTIVE\" = 1", docknum)) {
            // Only the first matching row is read; any other active till balance with the same
            // docket number is ignored.
            if (sql.next()) {
                vhidx = sql.getLong(1);
                till = Gen.NullToEmpty(sql.getString(2));
                trand = sql.getTimestamp(3);
                bankBag = Gen.NullToEmpty(sql.getString(4));
                storeNo = Gen.NullToEmpty(sql.getString(5));
                type = TillBalanceType.getTillBalanceTypeFromDatabaseValue(sql.getInt(6));
            }
        }
        // vhidx is still 0 when no header matched, or when the row's own VHIDX is 0. The error
        // goes to the handler directly rather than as an exception, so run does not log it and
        // nothing is printed.
        if (vhidx == 0) {
            errorHandler.setError(MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), " "));
            return;
        }

        // the transactions closed by this till balance
        int transCount = 0;
        // Excluding the header's own VHIDX keeps the till balance out of its own count. Matching
        // TILL_NUMBER as well limits the count to the docket's own till.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT COUNT(*) FROM RET_TRANH H "
                + "WHERE H.EOD_DOCKET = ? AND H.TILL_NUMBER = ? AND H.\"ACTIVE\" = 1 AND H.VHIDX <> " + vhidx,
                docknum, till)) {
            if (sql.next()) {
                transCount = sql.getInt(1);
            }
        }

        // their takings by pay type
        Map<String, Double> takings = new LinkedHashMap<String, Double>();
        // A LinkedHashMap keeps the pay types in the query's PAYMENT_TYPEIDX order, so the printed
        // takings follow that order. The keys stay strings because getPayTypeName takes the index
        // as a string.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT P.PAYMENT_TYPEIDX, SUM(P.PAYMENT_AMOUNT) "
                + "FROM RET_TRANP P, RET_TRANH H "
                + "WHERE H.VHIDX = P.VHIDX AND H.EOD_DOCKET = ? AND H.TILL_NUMBER = ? AND H.VHIDX <> " + vhidx + " "
                + "AND P.\"ACTIVE\" = 1 AND H.\"ACTIVE\" = 1 "
                + "GROUP BY P.PAYMENT_TYPEIDX ORDER BY P.PAYMENT_TYPEIDX", docknum, till)) {
            while (sql.next()) {
                takings.put(sql.getString(1), sql.getDouble(2));
            }
        }

        // the variances counted at the till balance
        Map<String, Double> variances = new LinkedHashMap<String, Double>();
        // Payments attached to the till balance transaction itself are read as the counted
        // variances, grouped by pay type like the takings.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT P.PAYMENT_TYPEIDX, SUM(P.PAYMENT_AMOUNT) FROM RET_TRANP P "
                + "WHERE P.VHIDX = " + vhidx + " AND P.\"ACTIVE\" = 1 "
                + "GROUP BY P.PAYMENT_TYPEIDX ORDER BY P.PAYMENT_TYPEIDX")) {
            while (sql.next()) {
                variances.put(sql.getString(1), sql.getDouble(2));
            }
        }

        StringBuffer totFmt = new StringBuffer();
        StringBuffer detFmt = new StringBuffer();
        StringBuffer prec = new StringBuffer();
        Gen.getCurrencyFmt(conn, totFmt, detFmt, prec);
        // Only the detail format is used here; when it is empty the pattern "#,##0.00" applies, so
        // 1234.5 prints as "1,234.50".
        DecimalFormat money = new DecimalFormat(detFmt.length() > 0 ? detFmt.toString() : "#,##0.00");

        // Called before Gen.EOD_COPIES is read. Math.max turns a zero or negative setting into one
        // copy.
        Gen.populateNumCopies(conn);
        int copies = Math.max(Gen.EOD_COPIES, 1);
        String port = Gen.NullToEmpty(StoreDetails.getString("printerport"));
        String font = Gen.NullToEmpty(StoreDetails.getString("printerfont"));

        // try-with-resources closes the printer once after all copies, including when a print call
        // throws.
        try (PrintReceipt r = new PrintReceipt(port, font)) {
            int width = r.getLineWidth();
            // The amount column is 14 characters and the label takes the rest, so a 42-character
            // line gives a 28-character label and a 14-character amount.
            int amtWidth = 14;
            for (int copy = 0; copy < copies; copy++) {
                r.PrintString(PrintReceipt.jCentre);
                r.PrintString(PrintReceipt.fontADoubleHeight);
                r.PrintString(Gen.NullToEmpty(StoreDetails.getString("storename")) + "\n");
                r.PrintString(type.getDisplayValue() + "\n");
                r.PrintString(PrintReceipt.fontANormal);
                if (reprint) {
                    r.PrintString(StoreParams.res.getString("Reprint") + "\n");
                }
                r.PrintString(PrintReceipt.jLeft);
                r.Feed(1);
                // The docket is shown as "D" + store number + docket number; store "12" and docket
                // "3456" give "D123456". Labels are padded to 16 characters.
                r.PrintString(r.FormatLeft(StoreParams.res.getString("Docket_"), 16) + "D" + storeNo + docknum + "\n");
                r.PrintString(r.FormatLeft(StoreParams.res.getString("Till"), 16) + till + "\n");
                if (trand != null) {
                    r.PrintString(r.FormatLeft(StoreParams.res.getString("Date"), 16)
                            + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(trand) + "\n");
                }
                if (bankBag.length() > 0) {
                    r.PrintString(r.FormatLeft(StoreParams.res.getString("Bank_Bag_Number"), 16) + bankBag + "\n");
                }
                r.PrintString(r.FormatLeft(StoreParams.res.getString("Transactions"), 16) + transCount + "\n");
                r.PrintString(PrintReceipt.fullHorizontalLine + "\n");

                r.PrintString(PrintReceipt.fontABold + StoreParams.res.getString("Takings") + PrintReceipt.fontANormal + "\n");
                // Reset inside the copy loop so each copy sums the takings again. The values are
                // added unrounded and only the output is formatted.
                double total = 0;
                for (Map.Entry<String, Double> e : takings.entrySet()) {
                    r.PrintString(r.FormatLeft(Gen.NullToEmpty(Gen.getPayTypeName(e.getKey(), conn)), width - amtWidth)
                            + r.FormatRight(money.format(e.getValue()), amtWidth) + "\n");
                    total += e.getValue();
                }
                r.PrintString(r.FormatLeft(StoreParams.res.getString("Total"), width - amtWidth)
                        + r.FormatRight(money.format(total), amtWidth) + "\n");

                // The variance section and its separator are printed only when the till balance
                // carries payments of its own.
                if (variances.size() > 0) {
                    r.PrintString(PrintReceipt.fullHorizontalLine + "\n");
                    r.PrintString(PrintReceipt.fontABold + StoreParams.res.getString("Variance") + PrintReceipt.fontANormal + "\n");
                    double totalVariance = 0;
                    for (Map.Entry<String, Double> e : variances.entrySet()) {
                        r.PrintString(r.FormatLeft(Gen.NullToEmpty(Gen.getPayTypeName(e.getKey(), conn)), width - amtWidth)
                                + r.FormatRight(money.format(e.getValue()), amtWidth) + "\n");
                        totalVariance += e.getValue();
                    }
                    r.PrintString(r.FormatLeft(StoreParams.res.getString("Total"), width - amtWidth)
                            + r.FormatRight(money.format(totalVariance), amtWidth) + "\n");
                }
                // Each copy ends with a feed and cut, so the copies come out as separate slips.
                r.FeedAndCut();
            }
        }
    }
}
