/*
 * Works out whether a till may trade, start a day or end a day by reading its latest start-of-day
 * or end-of-day balance record from RET_TRANH rows with TR_TYPE 564. The enum maps the stored
 * integer code to display text from SP.getRS and a frame number, and falls back to TILL_BALANCE
 * for codes it does not know. The three can* checks query the database only when
 * ENFORCE_START_OF_DAY_TILL_BALANCE is on, and allow everything when it is off.
 */
package jpos.tillbalance;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.SystemSettings;

public class TillBalanceUtils {

    public enum TillBalanceType{
        TILL_BALANCE(0, SP.getRS("Till_Balance"), 6),
        START_OF_DAY(1, SP.getRS("Till_Balance_Start_Of_Day"), 14),
        END_OF_DAY(2, SP.getRS("Till_Balance_End_Of_Day"), 15);

        private int databaseValue;
        private String displayValue;
        private int frameType;

        TillBalanceType(int databaseValue, String displayValue, int frameType){
            this.databaseValue = databaseValue;
            this.displayValue = displayValue;
            this.frameType = frameType;

        }

        public int getDatabaseValue(){
            return this.databaseValue;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public int getFrameType() {
            return frameType;
        }

        /**
         * Linear scan of the constants; an unknown code such as 7 returns TILL_BALANCE rather than
         * null.
         */
        public static TillBalanceType getTillBalanceTypeFromDatabaseValue(int databaseValue){
            for(TillBalanceType t : TillBalanceType.values()){
                if(t.getDatabaseValue() == databaseValue){
                    return t;
                }
            }
            return TILL_BALANCE;
        }
    }


    /**
     * While enforcement is on, trading is blocked only while the newest start/end record is an
     * end-of-day with no later start-of-day.
     */
    public static boolean canTrade() {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
            TillBalanceType tillBalanceType = TillBalanceUtils.getLastTillBalance();
            if (tillBalanceType == TillBalanceType.END_OF_DAY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same rule as canTrade, so a second end-of-day cannot follow an end-of-day.
     */
    public static boolean canDoEndOfDay() {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
            TillBalanceType tillBalanceType = TillBalanceUtils.getLastTillBalance();
            if (tillBalanceType == TillBalanceType.END_OF_DAY) {
                return false;
            }
        }
        return true;
    }


    /**
     * This is the inverse rule: start-of-day is allowed only right after an end-of-day. A till
     * with no records gets TILL_BALANCE, so while enforcing it is refused here but may still
     * trade.
     */
    public static boolean canDoStartOfDay() {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
            TillBalanceType tillBalanceType = TillBalanceUtils.getLastTillBalance();
            if (tillBalanceType != TillBalanceType.END_OF_DAY) {
                return false;
            }
        }
        return true;
    }

    public static TillBalanceType getLastTillBalance(){
        // Filtering to codes 1 and 2 ignores plain till balances, and ordering by VHIDX descending
        // puts the newest record in the single row read.
        try(SqlQuery rs = new SqlQuery(SP.sParams.conn, "SELECT TILL_BALANCE_TYPE FROM RET_TRANH WHERE \"ACTIVE\" = 1 AND TR_TYPE = 564 AND TILL_BALANCE_TYPE IN (1,2) AND TILL_NUMBER = " + PosUtils.StringToSqlString(SP.sParams.tillnum) + " ORDER BY VHIDX DESC")) {
            if (rs.next()) {
                return TillBalanceType.getTillBalanceTypeFromDatabaseValue(rs.getInt(1));
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        // Reached when no record exists or the query failed; the error is only logged.
        return TillBalanceType.TILL_BALANCE;
    }

    /**
     * Drops the first three characters of a docket longer than three, e.g. "ABC123" becomes "123",
     * and leaves shorter values unchanged before looking up the record in the current store.
     */
    public static TillBalanceType getTillBalanceType(String docketNumber) {
        if (docketNumber != null && docketNumber.length() > 3) {
            docketNumber = docketNumber.substring(3);
        }
        try (SqlQuery rs = new SqlQuery(SP.sParams.conn, "SELECT TILL_BALANCE_TYPE FROM RET_TRANH WHERE \"ACTIVE\" = 1 AND TR_TYPE = 564 AND DOCKET_NUMBER = ? AND WIDX = ?" , docketNumber, SP.sParams.getStoreIdx())) {
            if (rs.next()) {
                return TillBalanceType.getTillBalanceTypeFromDatabaseValue(rs.getInt(1));
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        return TillBalanceType.TILL_BALANCE;
    }
}
