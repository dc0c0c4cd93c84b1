package jpos.omneo;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * Records Omneo redemptions in the OMNEO_TRANSACTION table so that each one can be linked to the
 * AP21 transaction it belongs to, or picked up for reversal when that transaction was never committed.
 *
 * Usage
 *
 * When the transaction is finalised:
 *      saveRedeption(); which creates a new record and remembers its DB index in this object
 * After the AP21 transaction details have been committed to the DB:
 *      finishRedeption(VHIDX);
 */
class OmneoDataTransaction {

    /**
     * A record stays eligible for reversal while its attempt count is at most this value (the
     * query uses <=), so it drops out after 15 counted attempts. At count 14 the wait is 2^14 - 1
     * = 16383 minutes after redemption.
     */
    private static int MAX_REVERSAL_ATTEMPTS = 14;


    /**
     * 0 means no OMNEO_TRANSACTION row yet; finish, reverse and logFailedReversal return false
     * without touching the database while it is 0.
     */
    private long redemptionId = 0;
    private String cardNumber;
    private String omneoTransactionId;
    private double amount;
    

    /**
     * New instance will be created for logging purposes. DB index is created on call of saveRedeption()
     */
    protected OmneoDataTransaction() {
        this(0L);
    }
    /**
     * Lookup record with DB index
     *
     * @param redemptionId Unique ID of redemption
     */
    private OmneoDataTransaction(long redemptionId) {
        this.redemptionId = redemptionId;

        // Only a positive id is looked up, so the logging constructor never queries.
        if (this.redemptionId > 0L) {
            loadFromDatabase();
        }
    }
    /**
     * Loads the data for the redemption ID given during the constructor.
     */
    private void loadFromDatabase() {
        try (SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT CARD_NUMBER, AMOUNT, OMNEO_TRANSACTION_ID " +
            "FROM OMNEO_TRANSACTION WHERE TRANSIDX = " + redemptionId)) {

            // If no row matches, card number, amount and transaction id keep their defaults (null,
            // 0, null).
            if (query.next()) {
                cardNumber = query.getString("CARD_NUMBER");
                amount = query.getDouble("AMOUNT");
                omneoTransactionId = query.getString("OMNEO_TRANSACTION_ID");
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }
    /**
     * Remember the details of the redemption.
     *
     *
     * @param omneoTransactionId Omneo transaction ID
     * @param memidx the user making the redemption
     * @return true if successfully posted to DB
     */
    protected boolean saveRedeption(String omneoTransactionId, long memidx) {
        Timestamp redemptionDate = new Timestamp(new Date().getTime());

        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
             "INSERT INTO OMNEO_TRANSACTION (TRANSIDX, CARD_NUMBER, AMOUNT, TILL_NAME, MEMIDX, REDEMPTION_DATE, OMNEO_TRANSACTION_ID) " +
             "VALUES(?, ?, ?, ?, ?, ?, ?)")) {

            this.redemptionId = SP.sParams.nextVal("XOMNEO_TRANSACTION");
            stmt.setLong(1, redemptionId);
            // Card number and amount come from the setters, so they must be set before this call
            // or null and 0 are stored.
            stmt.setString(2, this.cardNumber);
            stmt.setDouble(3, this.amount);
            stmt.setString(4, SP.sParams.tillnum);
            stmt.setDouble(5, memidx);
            stmt.setTimestamp(6, redemptionDate);
            stmt.setString(7, omneoTransactionId);

            stmt.executeUpdate();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }

        // The Omneo id is kept in this object only after the insert succeeds.
        this.omneoTransactionId = omneoTransactionId;

        return true;
    }


    /**
     * Set the Transaction id from AP21 and record the date that it was commited,
     * then store the Omneo details on the AP21 transaction header.
     *
     * @param vhidx transaction ID from AP21
     * @return true if the redemption was recorded as committed
     */
    protected boolean finishRedeption(long vhidx) {
        // saveRedeption must have run first; without a row id there is nothing to link.
        if (this.redemptionId == 0)
            return false;

        Timestamp committedDate = new Timestamp(new Date().getTime());

        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                "UPDATE OMNEO_TRANSACTION SET AP21_TRANSACTION_ID = ?, COMMITTED_DATE = ? WHERE TRANSIDX = ?")) {

            stmt.setLong(1, vhidx);
            stmt.setTimestamp(2, committedDate);
            stmt.setLong(3, this.redemptionId);

            stmt.executeUpdate();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }


        // Once the OMNEO_TRANSACTION row has its AP21 id it no longer matches the reversal query.
        // A failure of this header update is only logged and the method still returns true.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                "UPDATE RET_TRANH SET OMNEO_TRANSACTION_ID = ?, OMNEO_REDEMPTION_VALUE = ? WHERE VHIDX = ?")) {

            stmt.setString(1, this.omneoTransactionId);
            stmt.setDouble(2, this.amount);
            stmt.setLong(3, vhidx);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }

        return true;
    }

    /**
     * Records the reversal date of the redemption and increases its attempt count.
     *
     * @return always false
     */
    protected boolean reverseRedeption() {
        if (this.redemptionId == 0)
            return false;

        Timestamp reversalDate = new Timestamp(new Date().getTime());

        // Setting REVERSAL_DATE removes the row from getAllTransactionsToReverse for good.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                "UPDATE OMNEO_TRANSACTION SET REVERSAL_DATE = ?, REVERSAL_ATTEMPT_COUNT = COALESCE(REVERSAL_ATTEMPT_COUNT,0) + 1 WHERE TRANSIDX = ?")) {

            stmt.setTimestamp(1, reversalDate);
            stmt.setLong(2, this.redemptionId);

            stmt.executeUpdate();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }

        return false;
    }
    /**
     * Increases the attempt count of the Reversal.
     *
     * @return always false
     */
    protected boolean logFailedReversal() {
        if (this.redemptionId == 0)
            return false;

        // REVERSAL_DATE stays null, so the row remains a candidate, only with a longer wait before
        // the next try.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                "UPDATE OMNEO_TRANSACTION SET REVERSAL_ATTEMPT_COUNT = COALESCE(REVERSAL_ATTEMPT_COUNT,0) + 1 WHERE TRANSIDX = ?")) {

            stmt.setLong(1, this.redemptionId);

            stmt.executeUpdate();
        } catch (Exception e) {
            PosUtils.logError(e);

            return false;
        }

        return false;
    }

    /**
     * Looks up all the uncommitted, unreversed transactions of this till and keeps those whose retry time has elapsed.
     *
     *
     * @return the transactions to reverse
     */
    protected static ArrayList<OmneoDataTransaction> getAllTransactionsToReverse() {
        ArrayList<OmneoDataTransaction> list = new ArrayList<>();

        // Rows qualify when they were never committed, never reversed, are within the attempt
        // limit, and belong to this till.
        try (SqlQuery query = new SqlQuery(SP.sParams.conn, "SELECT TRANSIDX, REDEMPTION_DATE, REVERSAL_ATTEMPT_COUNT " +
             "FROM OMNEO_TRANSACTION " +
             "WHERE AP21_TRANSACTION_ID IS NULL AND REVERSAL_DATE IS NULL " +
             " AND COALESCE(REVERSAL_ATTEMPT_COUNT,0) <= " + MAX_REVERSAL_ATTEMPTS +
             " AND TILL_NAME = " + PosUtils.StringToSqlString(SP.sParams.tillnum))) {

            while (query.next()) {
                Timestamp redemptionDate = query.getTimestamp("REDEMPTION_DATE");
                // JDBC getInt gives 0 for a NULL count, matching the COALESCE in the query.
                int retryCount = query.getInt("REVERSAL_ATTEMPT_COUNT");

                // Each kept row is reloaded through the id constructor, which runs one more query
                // to fill card number, amount and Omneo id.
                if (canRetryReversal(redemptionDate, retryCount))
                    list.add(new OmneoDataTransaction(query.getLong("TRANSIDX")));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

        return list;
    }

    protected void setCardNumber(String cardNo) {
        this.cardNumber = cardNo;
    }

    protected String getCardNumber() {
        return this.cardNumber;
    }

    protected String getOmneoTransactionId() {
        return this.omneoTransactionId;
    }

    protected double getAmount() {
        return amount;
    }
    protected void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Checks whether the retry delay for the given retry count has elapsed since the redemption time.
     *
     * @param redemptionTime the transaction
     * @param retryCount     number of retry's
     * @return true if the reversal can be retried now
     */
    protected static boolean canRetryReversal(Timestamp redemptionTime, int retryCount) {

        long retryMiliSeconds = calculateRetryMiliSeconds(retryCount);
        Date now = new Date();

        // The comparison is strict, and with retryCount 0 the wait is 0, so a new row qualifies
        // once any time has passed since redemption.
        if ((redemptionTime.getTime() + retryMiliSeconds) < now.getTime())
            return true;

        return false;
    }
    /**
     * Calculate the delay before the next retry: 2^0 + 2^1 + ... + 2^(retryCount - 1) minutes.
     *
     * @param retryCount number of retry's
     * @return number of miliseconds
     */
    protected static long calculateRetryMiliSeconds(int retryCount) {
        // The sum equals 2^retryCount - 1 minutes, e.g. retryCount 3 gives 1 + 2 + 4 = 7 minutes =
        // 420000 ms.
        if (retryCount == 0)
            return 0;

        long minutes = 0;

        for (int i = 0; i < retryCount; i++)
            minutes += (Math.pow(2d, i));

        return (minutes * 60L * 1000L); // mins * secsPerMin * milliSecsPerSec
    }
}
