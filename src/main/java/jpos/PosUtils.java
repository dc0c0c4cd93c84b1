package jpos;

import java.awt.Window;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import jpos.basscom.AXGen;
import jpos.basscom.utils.TypConv;
import jpos.basscom.utils.Utils;
import jpos.person.Country;

import org.jdom.Element;

/**
 * Static helpers used all over the till: database transactions, SQL quoting,
 * number parsing and formatting, padding, window placement and error logging.
 */
public class PosUtils
{
    // ========== Database transactions ==========

    /**
     * Starts a database transaction: statements on the connection are no
     * longer committed one by one.
     */
    public static void startTrans(Connection conn) throws SQLException
    {
        // Every startTrans must be followed by endTrans or, on failure, releaseTrans; otherwise
        // later statements on the connection stay uncommitted.
        conn.setAutoCommit(false);
    }

    /**
     * Commits the transaction started with startTrans and goes back to
     * committing every statement.
     */
    public static void endTrans(Connection conn) throws SQLException
    {
        // Commit comes first: if it throws, auto-commit stays off, so releaseTrans in the catch
        // block still rolls back.
        conn.commit();
        conn.setAutoCommit(true);
    }

    /**
     * Rolls back the transaction started with startTrans and goes back to
     * committing every statement. Called from catch blocks, so it never throws.
     */
    public static void releaseTrans(Connection conn)
    {
        try
        {
            // Nothing to roll back when auto-commit is on, so a call after endTrans, or without
            // startTrans, does nothing.
            if (!conn.getAutoCommit())
            {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        }
        catch (SQLException e)
        {
            logError(e);
        }
    }

    public static void closeStatement(Statement stmt)
    {
        Utils.closeStatement(stmt);
    }

    public static void closeResultSet(ResultSet resultSet)
    {
        Utils.closeResultSet(resultSet);
    }

    /**
     * The values of one column of the rows matching the where clause, comma
     * separated (for debug messages).
     */
    public static String getDatabaseColumnAsText(Connection conn, String table, String column, String where)
    {
        StringBuilder text = new StringBuilder(table + "." + column + " (" + where + "):");
        try (SqlQuery sql = new SqlQuery(conn, "SELECT " + column + " FROM " + table + " WHERE " + where))
        {
            String sep = " ";
            while (sql.next())
            {
                text.append(sep).append(sql.getString(1));
                sep = ",";
            }
        }
        catch (SQLException e)
        {
            logError(e);
            // The error is added to the text rather than thrown, as the result only feeds
            // messages.
            text.append(" ").append(e.getMessage());
        }
        return text.toString();
    }

    // ========== SQL text ==========

    /**
     * Quotes a string for an SQL statement: single quotes are doubled and the
     * result is enclosed in single quotes; null or an empty string gives NULL.
     */
    public static String StringToSqlString(String s)
    {
        return Utils.StrToDBX(s);
    }

    // ========== Number parsing and formatting ==========

    /**
     * "1", "Y", "YES", "T" and "TRUE" (any case) are true, anything else false.
     */
    public static boolean booleanVal(String s)
    {
        if (s == null)
            return false;
        String v = s.trim().toUpperCase();
        return v.equals("1") || v.equals("Y") || v.equals("YES") || v.equals("T") || v.equals("TRUE");
    }

    public static int intVal(String s)
    {
        // Null gives 0; blank or non-numeric text is left to TypConv.
        return s == null ? 0 : TypConv.toInt(s.trim());
    }

    public static Integer IntegerVal(String s)
    {
        return Integer.valueOf(intVal(s));
    }

    public static long longVal(String s)
    {
        return s == null ? 0 : TypConv.toLong(s.trim());
    }

    public static long longVal(long n)
    {
        return n;
    }

    /**
     * Parses a number held in internal form (a '.' decimal point, as in the
     * database and the XML); unparsable text gives zero.
     */
    public static double doubleValInternal(String s)
    {
        return s == null ? 0.0 : TypConv.toDouble(s.trim());
    }

    /**
     * Parses a number as the user sees it (the locale's grouping and decimal
     * separators); unparsable text gives zero.
     */
    public static double doubleValFormatted(String s)
    {
        // Null and blank text give zero without parsing.
        if (s == null || s.trim().length() == 0)
            return 0.0;
        try
        {
            // parse reads the longest leading number and ignores the rest: with an English locale
            // "1,234.5kg" gives 1234.5.
            return NumberFormat.getNumberInstance().parse(s.trim()).doubleValue();
        }
        catch (ParseException e)
        {
            return 0.0;
        }
    }

    /**
     * Rounds half up to the given number of decimal places.
     */
    public static double scale(double value, int precision)
    {
        // BigDecimal.valueOf throws on NaN and infinities, so those are returned as they are.
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        // valueOf goes through the decimal text of the double, so 2.345 to 2 places gives 2.35,
        // not the 2.34 the binary value would give; halves round away from zero, so -2.345 gives
        // -2.35.
        return BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A document for a text field that accepts digits only (and a leading minus
     * sign when negatives are allowed).
     */
    public static Document createIntegerValidationDocument(final boolean allowNegative)
    {
        return new PlainDocument()
        {
            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return;
                // One bad character rejects the whole insert, so pasting "12a" adds nothing.
                for (int i = 0; i < str.length(); i++)
                {
                    char c = str.charAt(i);
                    // A minus is accepted only as the first character of the field, and only when
                    // the text does not already start with one.
                    boolean minus = allowNegative && c == '-' && offs + i == 0 && !getText(0, getLength()).startsWith("-");
                    if (!Character.isDigit(c) && !minus)
                        return;
                }
                super.insertString(offs, str, a);
            }
        };
    }

    // ========== Padding ==========

    /**
     * The number with leading zeroes to the given length (docket and transfer numbers).
     */
    public static String padZeroes(long n, int length)
    {
        // For example 42 with length 6 gives "000042".
        return Utils.padRight(String.valueOf(n), "0", length);
    }

    /**
     * Pads on the right with the pad string to the given length (the text
     * stays on the left); longer text is cut.
     */
    public static String PadLeft(String s, int length, String pad)
    {
        return Utils.padLeft(s, pad, length);
    }

    /**
     * Pads on the left with the pad string to the given length (the text is
     * right aligned, as zero-filled numbers are); longer text is cut.
     */
    public static String PadRight(String s, int length, String pad)
    {
        return Utils.padRight(s, pad, length);
    }

    // ========== Windows ==========

    /**
     * Centres a window on its owner, or on the screen when it has none.
     */
    public static void centreWindow(Window window)
    {
        // A null owner makes setLocationRelativeTo centre the window on the screen.
        window.setLocationRelativeTo(window.getOwner());
    }

    // ========== Errors ==========

    public static void logError(Throwable e)
    {
        Utils.logError(e);
    }

    public static void logError(String s)
    {
        Utils.logError(s);
    }

    public static String getStackTrace(Throwable e)
    {
        return AXGen.getStackTrace(e);
    }

    // ========== Files ==========

    public static boolean createDirectory(String directoryName)
    {
        return Utils.createDirectory(directoryName);
    }

    // ========== Store data ==========

    /**
     * The SKU used for freight lines: the SKU linked to the AUTO_FREIGHT_CALCULATION
     * system parameter, 0 when there is none.
     */
    public static long getFreightSku()
    {
        return SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.AUTO_FREIGHT_CALCULATION);
    }

    /**
     * True if the scanned text (without a ",qty" suffix) is a barcode of a product.
     */
    public static boolean isProductBarcode(String barcode)
    {
        // Only the text before the first comma is looked up: "12345,3" checks "12345".
        String code = barcode.indexOf(',') > -1 ? barcode.substring(0, barcode.indexOf(',')) : barcode;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM BARCODE WHERE CODE = ?", code.trim()))
        {
            return sql.next();
        }
        catch (SQLException e)
        {
            logError(e);
            return false;
        }
    }

    /**
     * The country of the store's address (its LOCN row), or the till's
     * configured country when the store has none.
     */
    public static Country getCountryOfOrigin()
    {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT LINKIDX FROM REFCODE WHERE RCIDX = " + SP.sParams.getStoreIdx()))
        {
            if (sql.next())
            {
                String country = new Location(sql.getLong(1)).getCountry();
                if (country.length() > 0)
                    return new Country(country);
            }
        }
        catch (SQLException e)
        {
            logError(e);
        }
        // Reached when the store has no REFCODE row, its location has no country, or the query
        // fails.
        return Settings.getCountry();
    }

    /**
     * The program version, with the build number (from BuildNumbers.properties,
     * as shown in the About box) when asked for.
     */
    public static String getAp21VersionNumber(boolean withBuild)
    {
        if (!withBuild)
            return StoreParams.VERSION;
        String build = "0";
        // The relative name is resolved against the working directory the till was started from.
        try (FileInputStream in = new FileInputStream("BuildNumbers.properties"))
        {
            Properties properties = new Properties();
            properties.load(in);
            // A missing file or key gives build 0, so the result is VERSION followed by ".0".
            build = properties.getProperty("PosClientBuildNumber", "0");
        }
        catch (Exception e)
        {
            // no build number file, build 0
        }
        return StoreParams.VERSION + "." + build;
    }

    /**
     * Expiry date of a new credit note: today plus the given number of months,
     * null (no expiry) when the number is not positive.
     */
    public static java.sql.Date calcExpiryDate(long months)
    {
        if (months <= 0)
            return null;
        Calendar cal = Calendar.getInstance();
        // Time of day cleared to midnight, so the date carries no time.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar clamps the day to the month's length: 31 January plus one month gives the last
        // day of February.
        cal.add(Calendar.MONTH, (int) months);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    /**
     * Returns already made against an original sale, asked from head office
     * by store and docket (or transaction) number. Empty when offline.
     */
    public static ArrayList<LinkedReturn> getLinkedReturns(String widx, String docket)
    {
        // Sent to head office as "store,docket" in one string.
        return readLinkedReturns("linked_returns", widx + "," + docket);
    }

    /**
     * Returns already made against a customer order, asked from head office.
     * Empty when offline.
     */
    public static ArrayList<LinkedReturn> getLinkedCustOrderReturns(String custOrder)
    {
        return readLinkedReturns("linked_cust_order_returns", custOrder);
    }

    private static ArrayList<LinkedReturn> readLinkedReturns(String query, String data)
    {
        ArrayList<LinkedReturn> returns = new ArrayList<>();
        // Offline or with no reply the list is empty, never null.
        if (!SP.sParams.checkIConn())
            return returns;
        Element root = SP.sParams.OnlineQueryProvider.getOnlineQuery(query, data).getXML();
        if (root == null)
            return returns;
        List<?> rows = root.getChildren("return");
        for (Object row : rows)
        {
            Element ret = (Element) row;
            // Quantities arrive in internal form, with a '.' decimal point.
            returns.add(new LinkedReturn(XMLUtils.getValue(ret, "skuidx"), XMLUtils.getValue(ret, "return_date"),
                    XMLUtils.getValue(ret, "store"), doubleValInternal(XMLUtils.getValue(ret, "orig_qty")),
                    doubleValInternal(XMLUtils.getValue(ret, "ret_qty")), XMLUtils.getValue(ret, "customisation")));
        }
        return returns;
    }

    // ========== Hashing ==========

    /**
     * A one-way hash (SHA-256, Base64) of a secret, so logs can show that a
     * value was sent without showing it.
     */
    public static String HashData(String data)
    {
        if (data == null)
            return "";
        try
        {
            // SHA-256 is an algorithm every Java platform must provide; the same input always
            // gives the same text, so equal secrets can be matched in logs.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // UTF-8 keeps the hash independent of the platform's default charset.
            return Base64.getEncoder().encodeToString(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            logError(e);
            return "";
        }
    }
}
