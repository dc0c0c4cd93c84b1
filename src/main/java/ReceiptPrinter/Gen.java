/*
 * Static helpers shared by docket generation. They run small SQL lookups against system parameter,
 * reference code, payment, currency, location and transaction tables, split strings, replace nulls
 * with defaults, and load per-docket copy counts into static fields once. Each query helper opens
 * its own SqlQuery on the caller's connection and logs any exception through PosUtils. Instead of
 * throwing, it falls back to a default result: null, empty, zero, false or output left unchanged.
 * DocketType lists the kinds of docket.
 */
package ReceiptPrinter;

import java.sql.Connection;

import jpos.PosUtils;
import jpos.Settings;
import jpos.SqlQuery;

public class Gen
{

    public enum DocketType {

        SALE,
        LAYBY,
        TRANSFER_IN,
        TRANSFER_OUT,
        STOCKTAKE,
        WITHDRAWAL,
        EXPENSE,
        CUSTRES,
        STORERES,
        GIFT_PURCHASE_DOCKET,
        TRANSFER_CHECKLIST,
        SPECIAL_ORDER,
        ACCOUNT_PAYMENT,
        PRINT_TEXT,
        CUST_ORDER,
        CUST_ORDER_PICKLIST,
        OPEN_TILL_DOCKET,
        STOCK_RECEIPT_UNEXPECTED;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////  
    //Gen generic class for docket generation
    ///////////////////////////////////////////////////////////////////////////////////////////////////    
    public static boolean PrintImage(String sPort, String sImagePath) {
        // The configured docket image name is joined to sImagePath by plain concatenation, so the
        // path must already end with any separator it needs.
        ImagePrinter ip = new ImagePrinter(sPort, sImagePath
                + Settings.getDocketImage());
        boolean bResult = ip.PrintImage();
        return bResult;
    }

    public static double RoundNumber(double d, int nPrec) {
        // Rounds d to nPrec decimal places by delegating to PosUtils.scale.
        return PosUtils.scale(d, nPrec);
    }

    /**
     * Returns PARSTR for the given parameter index, or null when there is no row or the query
     * fails.
     */
    public static String GetSysParam(int nParIdx, Connection conn) {
        String sParStr = null;
        try (SqlQuery sql = new SqlQuery(conn, "SELECT PARSTR FROM SYSPARAM WHERE PARIDX = " + nParIdx);) {
            if (sql.next()) {
                sParStr = sql.getString(1);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return sParStr;
    }

    /**
     * Overwrites every slot of the caller's array in place.
     */
    private static void arrayFill(String[] spArray, String spFill) {
        for (int nCnt = 0; nCnt < spArray.length; nCnt++) {
            spArray[nCnt] = spFill;
        }
    }

    /////////////////////////////////////////////////////////////////
    // Simulate String Tokenizer
    // Return number of tokens
    ////////////////////////////////////////////////////////////////
    public static int stringTokenize(String strSource, String strDelim, String[] saToken) {
        // nTmp is the position of the current delimiter, nPrevTmp the position of the previous
        // one, and cnt the number of tokens stored so far.
        int nTmp = 0;
        int cnt = 0;
        int nPrevTmp = 0;

        // The array is reset to empty strings before the null check, so even a null source leaves
        // no stale tokens.
        arrayFill(saToken, "");

        //check if source string is empty
        if (strSource == null) {
            return 0;
        }

        //initialize with previos token len
        nPrevTmp = 0 - strDelim.length();

        //walk the string
        for (nTmp = strSource.indexOf(strDelim);
                nTmp > -1 && nTmp < strSource.length() && saToken.length > cnt;
                nTmp = strSource.indexOf(strDelim, nPrevTmp + strDelim.length()), cnt++) {
            //add token to array

            if (nTmp == (nPrevTmp + strDelim.length())) {
                saToken[cnt] = "";
            } else {
                saToken[cnt] = strSource.substring(nPrevTmp + strDelim.length(), nTmp);
            }

            nPrevTmp = nTmp;
        }

        //add last entry
        if (nTmp == -1 & (nPrevTmp + strDelim.length()) < strSource.length() && cnt < saToken.length) {
            saToken[cnt] = strSource.substring(nPrevTmp + strDelim.length());
            cnt++;
        }

        return cnt;
    }

    public static String getRefName(long nRcIdx, Connection conn) {
        // Index 0 short-circuits to an empty string without querying.
        if (nRcIdx == 0) {
            return "";
        }

        String sName = "";
        try (SqlQuery sql = new SqlQuery(conn, "SELECT NAME FROM REFCODE WHERE RCIDX = " + nRcIdx);) {
            if (sql.next()) {
                // A missing row or a null NAME gives an empty string.
                sName = NVLString(sql.getString(1), "");
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return sName;
    }

    public static String getPayTypeName(String sRcIdx, Connection conn) {
        String sName = null;
        // The payment type's ALT_CODE is used when present, otherwise the reference code name. The
        // result is null when there is no row or the query fails.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(PT.ALT_CODE, R.NAME) "
                + "FROM REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
                + "WHERE R.RCIDX = " + sRcIdx);) {
            if (sql.next()) {
                sName = sql.getString(1);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return sName;
    }

    public static double getTotalCost(long nTrIdx, Connection conn) {
        double nTotal = 0;
        // Sums NET over the transaction's active lines whose LINE_TYPE is 0 or 2. The result is 0
        // if the query fails or returns no row.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT SUM(D.NET) FROM RET_TRAND D WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE in (0,2) AND D.VHIDX = " + nTrIdx);) {
            if (sql.next()) {
                nTotal = sql.getDouble(1);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return nTotal;
    }

    public static String NullToEmpty(String value) {
        return NVLString(value, "");
    }

    /**
     * Returns sChangeTo only when sOrig is null, so an empty string passes through unchanged.
     */
    public static String NVLString(String sOrig, String sChangeTo) {
        if (sOrig == null) {
            return sChangeTo;
        } else {
            return sOrig;
        }
    }

    /**
     * Finds the currency of the warehouse whose store number matches STOREPARAMS. It appends the
     * total format, detail format and precision to the caller's buffers, so the buffers should
     * start empty. Null columns become empty or 0, and when no row is found the buffers are left
     * untouched.
     */
    public static void getCurrencyFmt(Connection conn, StringBuffer sTot, StringBuffer sDet, StringBuffer sPrec) {
        try (SqlQuery sql = new SqlQuery(conn, "SELECT "
                + "COALESCE(A.POSTOTFMT, ''), "
                + "COALESCE(A.POSDETFMT, ''), "
                + "COALESCE(A.PRECN, 0) "
                + "FROM AXCUR A, WHSE W, STOREPARAMS S "
                + "WHERE W.CURRIDX = A.RCIDX AND W.STORENO = S.STORENO ");) {
            if (sql.next()) {
                sTot.append(sql.getString(1));
                sDet.append(sql.getString(2));
                sPrec.append(sql.getString(3));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Same output as the store-based overload, but the warehouse is chosen directly by widx.
     */
    public static void getCurrencyFmt(Connection conn, long widx, StringBuffer sTot, StringBuffer sDet,
            StringBuffer sPrec) {
        try (SqlQuery sql = new SqlQuery(conn, "SELECT "
                + "COALESCE(A.POSTOTFMT, ''), "
                + "COALESCE(A.POSDETFMT, ''), "
                + "COALESCE(A.PRECN, 0) "
                + "FROM AXCUR A, WHSE W, STOREPARAMS S "
                + "WHERE W.CURRIDX = A.RCIDX AND W.WIDX = " + widx);) {
            if (sql.next()) {
                sTot.append(sql.getString(1));
                sDet.append(sql.getString(2));
                sPrec.append(sql.getString(3));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * True when at least one active payment on transaction nVhIdx uses a payment type flagged
     * OPEN_TILL = 1. A failed query gives false.
     */
    public static boolean openTillRequired(Connection conn, long nVhIdx) {
        boolean bRet = false;
        try (SqlQuery sql = new SqlQuery(conn,
                "SELECT 1 FROM RET_TRANP P, RET_PAY_TYPES T WHERE P.VHIDX = " + nVhIdx + " "
                + "AND P.PAYMENT_TYPEIDX = T.RCIDX AND P.\"ACTIVE\" = 1 AND T.OPEN_TILL = 1");) {
            if (sql.next()) {
                bRet = true;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return bRet;
    }

    /**
     * sArray must have at least 8 slots. They are filled with trading name, two address lines,
     * city, state, postcode, country and contact, in that order. When no row is found, the array
     * is left as it was.
     */
    public static void getAddress(Connection conn, long nLocnIdx, String[] sArray) {
        try (SqlQuery sql = new SqlQuery(conn,
                "SELECT TRADENAME, ADRS1, ADRS2, CITY, STATE, POSTCODE, COUNTRY, CONTACT FROM LOCN WHERE LOCNIDX = " + nLocnIdx);) {
            if (sql.next()) {
                sArray[0] = sql.getString(1);
                sArray[1] = sql.getString(2);
                sArray[2] = sql.getString(3);
                sArray[3] = sql.getString(4);
                sArray[4] = sql.getString(5);
                sArray[5] = sql.getString(6);
                sArray[6] = sql.getString(7);
                sArray[7] = sql.getString(8);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Guards populateNumCopies so the NUM_POS_DOCKETS table is read at most once per class load.
     * The counts below stay 0 until that load runs, and stay 0 for any code the table lacks.
     */
    private static boolean bNumCopiesLoaded = false;
    protected static int SALES_COPIES;
    protected static int CREDIT_NOTES_COPIES;
    protected static int LAYBYS_STORE_COPIES;
    protected static int LAYBYS_CUST_COPIES;
    protected static int TRANSFERS_IN_COPIES;
    protected static int TRANSFERS_OUT_COPIES;
    protected static int EOD_COPIES;
    protected static int DEBTOR_SALES_COPIES;
    protected static int RESERVATIONS_STORE_COPIES;
    protected static int RESERVATIONS_CUST_COPIES;
    protected static int SPECIAL_ORDERS_STORE_COPIES;
    protected static int SPECIAL_ORDERS_CUST_COPIES;
    protected static int CUST_ORDERS_STORE_COPIES;
    protected static int CUST_ORDERS_CUST_COPIES;
    protected static int RETURNS_STORE_COPIES;
    protected static int RETURNS_CUST_COPIES;
    protected static int CUST_ORD_COMPL_DISPATCH_SALES_COPIES;
    protected static int CUST_ORD_COMPL_DISPATCH_STORE_COPIES;
    protected static int CUST_ORD_COMPL_DISPATCH_CUST_COPIES;
    protected static int CUST_ORD_COMPL_PICKUP_SALES_COPIES;
    protected static int CUST_ORD_COMPL_PICKUP_STORE_COPIES;
    protected static int CUST_ORD_COMPL_PICKUP_CUST_COPIES;

    public static void populateNumCopies(Connection conn) {
        if (!bNumCopiesLoaded) {
            // Load number of copies
            bNumCopiesLoaded = true;

            String sCode = null;
            int nCopies = 0;
            try (SqlQuery sql = new SqlQuery(conn, "SELECT CODE, NUM FROM NUM_POS_DOCKETS");) {
                while (sql.next()) {
                    sCode = sql.getString(1);
                    nCopies = sql.getInt(2);
                    // Each code is matched exactly, and unknown codes are ignored. If a code
                    // appears more than once, the last row read sets the count.
                    if (sCode.equals("SALES")) {
                        SALES_COPIES = nCopies;
                    } else if (sCode.equals("CREDIT_NOTES")) {
                        CREDIT_NOTES_COPIES = nCopies;
                    } else if (sCode.equals("LAYBYS_STORE")) {
                        LAYBYS_STORE_COPIES = nCopies;
                    } else if (sCode.equals("LAYBYS_CUST")) {
                        LAYBYS_CUST_COPIES = nCopies;
                    } else if (sCode.equals("TRANSFERS_IN")) {
                        TRANSFERS_IN_COPIES = nCopies;
                    } else if (sCode.equals("TRANSFERS_OUT")) {
                        TRANSFERS_OUT_COPIES = nCopies;
                    } else if (sCode.equals("EOD")) {
                        EOD_COPIES = nCopies;
                    } else if (sCode.equals("DEBTOR_SALES")) {
                        DEBTOR_SALES_COPIES = nCopies;
                    } else if (sCode.equals("RESERVATIONS_STORE")) {
                        RESERVATIONS_STORE_COPIES = nCopies;
                    } else if (sCode.equals("RESERVATIONS_CUST")) {
                        RESERVATIONS_CUST_COPIES = nCopies;
                    } else if (sCode.equals("SPECIAL_ORDERS_STORE")) {
                        SPECIAL_ORDERS_STORE_COPIES = nCopies;
                    } else if (sCode.equals("SPECIAL_ORDERS_CUST")) {
                        SPECIAL_ORDERS_CUST_COPIES = nCopies;
                    } else if (sCode.equals("CUST_ORDERS_STORE")) {
                        CUST_ORDERS_STORE_COPIES = nCopies;
                    } else if (sCode.equals("CUST_ORDERS_CUST")) {
                        CUST_ORDERS_CUST_COPIES = nCopies;
                    } else if (sCode.equals("RETURNS_STORE")) {
                        RETURNS_STORE_COPIES = nCopies;
                    } else if (sCode.equals("RETURNS_CUST")) {
                        RETURNS_CUST_COPIES = nCopies;
                    } else if (sCode.equals("COMPLETE_STOREDESP_SALES")) {
                        CUST_ORD_COMPL_DISPATCH_SALES_COPIES = nCopies;
                    } else if (sCode.equals("COMPLETE_STOREDESP_STORE")) {
                        CUST_ORD_COMPL_DISPATCH_STORE_COPIES = nCopies;
                    } else if (sCode.equals("COMPLETE_STOREDESP_CUST")) {
                        CUST_ORD_COMPL_DISPATCH_CUST_COPIES = nCopies;
                    } else if (sCode.equals("COMPLETE_CUSTPICKUP_SALES")) {
                        CUST_ORD_COMPL_PICKUP_SALES_COPIES = nCopies;
                    } else if (sCode.equals("COMPLETE_CUSTPICKUP_STORE")) {
                        CUST_ORD_COMPL_PICKUP_STORE_COPIES = nCopies;
                    } else if (sCode.equals("COMPLETE_CUSTPICKUP_CUST")) {
                        CUST_ORD_COMPL_PICKUP_CUST_COPIES = nCopies;
                    }
                }

            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
    }
}
