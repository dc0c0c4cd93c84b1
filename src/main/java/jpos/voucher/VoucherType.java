/*
 * Loads one gift-voucher range by its GVRIDX from REFCODE joined with GIFT_VOUCHER_RANGE and
 * exposes its rules to the voucher code. The constructor turns the VOUCHER_RULE column into an
 * issue type and a balance rule. For sold ranges it reads a number of expiry months, and for promo
 * ranges a fixed value and expiry date. Promo getters return sentinels for sold types, and
 * calcExpirySold works out an expiry date from today. A missing row or a failed query leaves
 * fields at their defaults, with a null issue type and balance rule.
 */
package jpos.voucher;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class VoucherType {

    /**
     * isImport compares the loaded rcidx with this value.
     */
    private static final int IMPORT_TYPE = 784;

    /**
     * Set from VOUCHER_RULE in the constructor; getBalanceRulesText turns each value into a label.
     */
    public enum BalanceRules {
        RETAIN_VALUE,
        GIVE_CHANGE,
        WRITE_OFF
    }

    /**
     * SOLD comes from rules 0 and 1; PROMO comes from rule 2, rule 3 and any other value.
     */
    public enum IssueType {
        SOLD,
        PROMO
    }

    // private members
    private IssueType issueType;
    private BalanceRules balanceRules;
    /**
     * Range bounds from FROM_NUM and TO_NUM, loaded for every rule.
     */
    private long nFromNum;
    private long nToNum;
    private double nValue; // Promo vouchers
    private java.sql.Date dExpiryDate; // Promo vouchers
    private boolean issueWithSale;
    private String name;
    private String code;
    private long rcidx;
    private long gvridx;
    private boolean isSecure;
    private boolean useCheckDigit;
    private boolean rangeAtStore;
    private boolean rangeSuspended;
    /**
     * Zero makes calcExpirySold return null. It stays zero for promo ranges.
     */
    private int nExpiryMonths; // Sold vouchers

    public IssueType getIssueType() {
        return issueType;
    }

    public BalanceRules getBalanceRules() {
        return balanceRules;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isIssueWithSale() {
        return issueWithSale;
    }

    public long getRcidx() {
        return rcidx;
    }

    public long getGvridx() {
        return gvridx;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public boolean isImport() {
        return (getRcidx() == IMPORT_TYPE);
    }

    public boolean useCheckDigit() {
        return useCheckDigit;
    }

    public boolean isRangeAtStore() {
        return rangeAtStore;
    }

    public boolean isRangeSuspended() {
        return rangeSuspended;
    }

    /**
     * A range counts as active only when it is at this store and not suspended.
     */
    public boolean isActive() {
        return (this.rangeAtStore && !this.rangeSuspended);
    }

    /**
     * Never set to true in the code shown, so toString returns the code.
     */
    private boolean showName = false;

    // for internationlisations
    private final String GIVE_CHANGE_MSG = SP.getRS("Give_Change_Msg");
    private final String RETAIN_VALUE_TEXT = SP.getRS("Retain_Value_Msg");
    private final String WRTIE_OFF_TEXT = SP.getRS("Wrtie_Off_Change_Msg");

    /**
     * Constructor
     *
     * @param pGvridx
     */
    public VoucherType(final long pGvridx) {
        gvridx = pGvridx;

        // load data from database
        try {
            // Columns are read by position: 1 code, 2 name, 3 rcidx, 4 rule, 5 expiry months, 6
            // and 7 bounds, 8 value, 9 expiry date, 10 secure, 11 status, 12 check digit, 13 promo
            // issue type, 14 store-active flag. COALESCE turns null flags into 0, so getBoolean
            // reads them as false.
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT R.CODE, R.NAME, R.RCIDX, G.VOUCHER_RULE, G.EXPIRY_MONTHS, G.FROM_NUM, G.TO_NUM, G.VOUCHER_VALUE, G.EXPIRY_DATE, COALESCE(G.SECURE, 0), COALESCE(G.STATUS, 0) AS IS_ACTIVE_RANGE, COALESCE(G.USE_CHECK_DIGIT, 0), coalesce(g.promo_woff_issue_type, 0), R.\"ACTIVE\" as IS_ACTIVE_AT_STORE FROM REFCODE R JOIN GIFT_VOUCHER_RANGE G ON R.RCIDX = G.RCIDX WHERE G.GVRIDX = " + gvridx)) {
                
                // Only the first row is used. With no row, every field except gvridx keeps its
                // default.
                if (sql.next()) {
                    code = sql.getString(1);
                    name = sql.getString(2);
                    rcidx = sql.getLong(3);
                    rangeSuspended = sql.getBoolean(11);
                    rangeAtStore = sql.getBoolean(14);

                    // For example, rule 0 gives SOLD with RETAIN_VALUE plus expiry months, and
                    // rule 3 gives PROMO with WRITE_OFF plus value and date.
                    switch (sql.getInt(4)) {
                        case 0:
                            issueType = IssueType.SOLD;
                            balanceRules = BalanceRules.RETAIN_VALUE;
                            nExpiryMonths = sql.getInt(5);
                            break;

                        case 1:
                            issueType = IssueType.SOLD;
                            balanceRules = BalanceRules.GIVE_CHANGE;
                            nExpiryMonths = sql.getInt(5);
                            break;

                        case 2:
                            issueType = IssueType.PROMO;
                            balanceRules = BalanceRules.GIVE_CHANGE;
                            nValue = sql.getDouble(8);
                            dExpiryDate = sql.getDate(9);
                            break;

                        case 3:
                            issueType = IssueType.PROMO;
                            balanceRules = BalanceRules.WRITE_OFF;
                            nValue = sql.getDouble(8);
                            dExpiryDate = sql.getDate(9);
                            // Only rule 3 reads column 13, so issueWithSale stays false for every
                            // other rule.
                            issueWithSale = sql.getBoolean(13);//Sell Promo vouchers at POSII
                            break;

                        default:
                            issueType = IssueType.PROMO;
                            balanceRules = BalanceRules.GIVE_CHANGE;
                            nValue = sql.getDouble(8);
                            dExpiryDate = sql.getDate(9);
                            break;
                    }
                    isSecure = sql.getBoolean(10);
                    useCheckDigit = sql.getBoolean(12);
                    nFromNum = sql.getLong(6);
                    nToNum = sql.getLong(7);
                }
            }
        }
        catch (Exception e) {
            // Any failure is only logged, so the object may be partly filled.
            PosUtils.logError(e);
        }
    }


    /**
     * Obtains promo value.
     *
     * @param nVouchNum
     * @return
     */
    public double getValuePromo(long nVouchNum) {
        // Returns -1 as a sentinel for sold types, or when the issue type is null.
        if (issueType == IssueType.PROMO) {
            return nValue;
        } else {
            return -1;
        }
    }




    /**
     * Obtain promo expiry date.
     *
     * @param nVouchNum
     * @return
     */
    public java.sql.Date getExpiryPromo(long nVouchNum) {
        // Sold types have no fixed expiry date; their expiry comes from calcExpirySold.
        if (issueType == IssueType.PROMO) {
            return dExpiryDate;
        } else {
            return null;
        }
    }




    /**
     * get expiry date based on current date
     *
     * @return
     */
    public java.sql.Date calcExpirySold() {
        if( nExpiryMonths == 0 ) return null;

        // The calendar starts at the current date and time, so the result keeps today's time of
        // day.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        int nDay = cal.get(Calendar.DAY_OF_MONTH);
        
        // Month arithmetic is done in two steps to handle month overflow
        // (e.g. Jan 31 + 1 month): when the target month is too short for
        // the current day, the date rolls to the first day of the following month
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, nExpiryMonths);
        // Example: on 31 Jan plus 1 month, moving to 1 Jan and adding gives 1 Feb. Since 28 < 31,
        // one more month gives 1 Mar. On 15 Jan plus 3 months, it gives 1 Apr; since 30 >= 15, the
        // day is set to 15 Apr.
        if( getLastDayOfMonth(cal) < nDay ) {
            cal.add(Calendar.MONTH, 1);
        } else {
            cal.set(Calendar.DAY_OF_MONTH, nDay);
        }

        return new java.sql.Date(cal.getTime().getTime());
    }

    /**
     * Returns the month's length, with February's length decided by isLeapYear for the calendar's
     * year.
     */
    private int getLastDayOfMonth( GregorianCalendar inCalender ) {
        int lastDay = 0;
        switch ( inCalender.get( Calendar.MONTH ) )
        {
          case Calendar.JANUARY:
                lastDay = 31;
                break;
          case Calendar.FEBRUARY:
            if (inCalender.isLeapYear(inCalender.get(Calendar.YEAR))){
                lastDay = 29;
            } else {
                lastDay = 28;
            }
                break;
          case Calendar.MARCH:
                lastDay = 31;
                break;
          case Calendar.APRIL:
                lastDay = 30;
                break;
          case Calendar.MAY:
                lastDay = 31;
                break;
          case Calendar.JUNE:
                lastDay = 30;
                break;
          case Calendar.JULY:
                lastDay = 31;
                break;
          case Calendar.AUGUST:
                lastDay = 31;
                break;
          case Calendar.SEPTEMBER:
                lastDay = 30;
                break;
          case Calendar.OCTOBER:
                lastDay = 31;
                break;
          case Calendar.NOVEMBER:
                lastDay = 30;
                break;
          case Calendar.DECEMBER:
                lastDay = 31;
                break;
        }

        return lastDay;

    }

    @Override
    public String toString() {
        return (showName ? name : code);
    }

    /**
     * Returns an empty string when balanceRules is null, for example after a failed load.
     */
    public String getBalanceRulesText() {
        if (balanceRules == BalanceRules.GIVE_CHANGE) {
            return GIVE_CHANGE_MSG;
        } else if (balanceRules == BalanceRules.RETAIN_VALUE) {
            return RETAIN_VALUE_TEXT;
        } else if (balanceRules == BalanceRules.WRITE_OFF) {
            return WRTIE_OFF_TEXT;
        } else {
            return "";
        }
    }
}
