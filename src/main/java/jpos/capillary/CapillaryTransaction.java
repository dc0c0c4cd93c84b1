/*
 * Keeps one CAPILLARY_TRANSACTION row for each redemption and tracks its lifecycle. Callers fill
 * in the card, amount, points and balance with the setters, and saveRedemption then inserts the
 * row under a sequence id. finishRedemption links the row to the sale and copies its values into
 * RET_TRANH. reverseRedemption and logFailedReversal record reversal attempts.
 * getAllTransactionsToReverse returns this till's rows that were never finished or reversed and
 * whose backoff delay has passed. A redemptionId of 0 means the row was never saved, and the
 * update methods return false in that case; database errors are logged and also reported as false.
 */
package jpos.capillary;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class CapillaryTransaction {
    /**
     * Rows are still selected while their attempt count is at or below this value, so up to 11
     * attempts can be made.
     */
    private static int MAX_REVERSAL_ATTEMPTS = 10;

    /**
     * 0 means no database row exists yet; a positive value is the TRANSIDX key.
     */
    private long redemptionId = 0;
    private String cardNumber;
    private String capillaryRedeemId;
    private double amount;
    private double points;
    private double pointsBalance;

    protected CapillaryTransaction() {
        this(0);
    }

    /**
     * A positive id loads the stored row; a missing row leaves every field at its default.
     */
    private CapillaryTransaction(long redemptionId) {
        this.redemptionId = redemptionId;
        if (this.redemptionId > 0) {
            loadFromDatabase();
        }
    }

    private void loadFromDatabase() {
        try (SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT CARD_NUMBER, AMOUNT, POINTS, CAPILLARY_REDEMPTION_ID, POINTS_BALANCE FROM CAPILLARY_TRANSACTION WHERE TRANSIDX = " + redemptionId)) {

            if (query.next()) {
                this.cardNumber = query.getString("CARD_NUMBER");
                this.amount = query.getDouble("AMOUNT");
                this.capillaryRedeemId = query.getString("CAPILLARY_REDEMPTION_ID");
                this.points = query.getInt("POINTS");
                this.pointsBalance = query.getDouble("POINTS_BALANCE");
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    protected boolean saveRedemption(String capillaryTransactionId, long memidx) {
        Timestamp redemptionDate = new Timestamp(new Date().getTime());

        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO CAPILLARY_TRANSACTION (TRANSIDX, CARD_NUMBER, AMOUNT, POINTS, TILL_NAME, MEMIDX, REDEMPTION_DATE, CAPILLARY_REDEMPTION_ID, POINTS_BALANCE) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // The id comes from the XCAPILLARY_TRANSACTION sequence and is bound as the row key.
            redemptionId = SP.sParams.nextVal("XCAPILLARY_TRANSACTION");

            stmt.setLong(1, redemptionId);
            stmt.setString(2, cardNumber);
            stmt.setDouble(3, amount);
            stmt.setDouble(4, points);
            stmt.setString(5, SP.sParams.tillnum);
            stmt.setDouble(6, memidx);
            stmt.setTimestamp(7, redemptionDate);
            stmt.setString(8, capillaryTransactionId);
            stmt.setDouble(9, pointsBalance);
            stmt.executeUpdate();
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return false;
        }

        // The remote redemption id is recorded only after the insert succeeds.
        this.capillaryRedeemId = capillaryTransactionId;
        return true;
    }

    protected boolean finishRedemption(long ap21TransactionId) {
        // A transaction that was never saved has no row to update.
        if (redemptionId == 0) {
            return false;
        }

        Timestamp committedDate = new Timestamp(new Date().getTime());

        //Update in CAPILLARY_TRANSACTION
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE CAPILLARY_TRANSACTION SET AP21_TRANSACTION_ID = ?, COMMITTED_DATE = ? WHERE TRANSIDX = ?")) {
            stmt.setLong(1, ap21TransactionId);
            stmt.setTimestamp(2, committedDate);
            stmt.setLong(3, redemptionId);
            stmt.executeUpdate();
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return false;
        }

        //Update in RET_TRANH
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE RET_TRANH SET capillary_redemption_id = ?, capillary_redemption_value = ?, capillary_redemption_points = ?, capillary_points_balance = ? WHERE VHIDX = ?")) {
            stmt.setString(1, capillaryRedeemId);
            stmt.setDouble(2, amount);
            stmt.setDouble(3, points);
            stmt.setDouble(4, pointsBalance);
            // The sale header row is matched on VHIDX, using the same sale id.
            stmt.setLong(5, ap21TransactionId);
            stmt.executeUpdate();
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return false;
        }

        return true;
    }

    protected boolean reverseRedemption() {
        if (redemptionId == 0) {
            return false;
        }

        Timestamp reversalDate = new Timestamp(new Date().getTime());

        //Update in CAPILLARY_TRANSACTION
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE CAPILLARY_TRANSACTION SET REVERSAL_DATE = ?, REVERSAL_ATTEMPT_COUNT = COALESCE(REVERSAL_ATTEMPT_COUNT,0) + 1 WHERE TRANSIDX = ?")) {
            stmt.setTimestamp(1, reversalDate);
            stmt.setLong(2, redemptionId);
            stmt.executeUpdate();
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return false;
        }

        return true;
    }

    protected boolean logFailedReversal() {
        if (redemptionId == 0) {
            return false;
        }

        //Update in CAPILLARY_TRANSACTION
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE CAPILLARY_TRANSACTION SET REVERSAL_ATTEMPT_COUNT = COALESCE(REVERSAL_ATTEMPT_COUNT,0) + 1 WHERE TRANSIDX = ?")) {
            stmt.setLong(1, redemptionId);
            stmt.executeUpdate();
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return false;
        }

        return true;
    }

    protected static ArrayList<CapillaryTransaction> getAllTransactionsToReverse() {
        ArrayList<CapillaryTransaction> list = new ArrayList<>();

        // SQL selects unfinished, unreversed rows under the attempt cap for this till; the
        // time-based backoff is then applied in Java.
        try (SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT TRANSIDX, REDEMPTION_DATE, REVERSAL_ATTEMPT_COUNT FROM CAPILLARY_TRANSACTION WHERE AP21_TRANSACTION_ID IS NULL AND REVERSAL_DATE IS NULL "
                + " AND COALESCE(REVERSAL_ATTEMPT_COUNT,0) <= " + MAX_REVERSAL_ATTEMPTS
                + " AND TILL_NAME = "
                + PosUtils.StringToSqlString(SP.sParams.tillnum))) {

            while (query.next()) {
                Timestamp redemptionDate = query.getTimestamp("REDEMPTION_DATE");
                int retryCount = query.getInt("REVERSAL_ATTEMPT_COUNT");

                if (canRetryReversal(redemptionDate, retryCount)) {
                    // Each eligible row is reloaded in full through the private constructor, one
                    // query per row.
                    list.add(new CapillaryTransaction(query.getLong("TRANSIDX")));
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return list;
    }

    protected void setCardNumber(String cardNo) {
        this.cardNumber = cardNo;
    }

    protected String getCardNumber() {
        return cardNumber;
    }

    protected String getCapillaryRedeemId() {
        return capillaryRedeemId;
    }

    protected double getAmount() {
        return amount;
    }

    protected void setAmount(double amount) {
        this.amount = amount;
    }

    protected double getPoints() {
        return points;
    }

    protected void setPoints(double points) {
        this.points = points;
    }

    protected double getPointsBalance() {
        return pointsBalance;
    }

    protected void setPointsBalance(double points) {
        this.pointsBalance = points;
    }

    protected static boolean canRetryReversal(Timestamp redemptionTime, int retryCount) {
        long retryMiliSeconds = calculateRetryMiliSeconds(retryCount);
        Date now = new Date();

        // The delay must have passed strictly; for example, with retryCount 3 (7 minutes) a
        // redemption made 5 minutes ago is not yet eligible.
        if ((redemptionTime.getTime() + retryMiliSeconds) < now.getTime()) {
            return true;
        }

        return false;
    }

    /**
     * Delay minutes are 2^0 + ... + 2^(n-1) = 2^n - 1, so counts 1, 2, 3 and 10 give 1, 3, 7 and
     * 1023 minutes, returned in milliseconds.
     */
    protected static long calculateRetryMiliSeconds(int retryCount) {
        // A count of 0 gives no delay; a negative count skips the loop and also returns 0.
        if (retryCount == 0) {
            return 0;
        }

        long minutes = 0;

        for (int ii = 0; ii < retryCount; ++ii) {
            minutes += Math.pow(2, ii);
        }

        return minutes * 60 * 1000;
    }
}
