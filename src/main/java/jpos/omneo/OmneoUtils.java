package jpos.omneo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jpos.PosUtils;
import jpos.SP;

public class OmneoUtils {

    /**
     * Lookup the card number for the person given.
     *
     * @param peridx The person
     * @return the card number for the person
     */
    public static String getCardNumberFromDatabase(long peridx) {
        // The setup is reloaded from the database on every call.
        OmneoLoyaltySetup setup = new OmneoLoyaltySetup();

        // Ordering by CARDNO makes the result the lowest active card in the store's program; with
        // no setup the program id is 0.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT CARDNO FROM PERLOYALTY WHERE PERIDX = ? AND RCIDX = ? AND \"ACTIVE\" = 1 ORDER BY CARDNO")) {

            stmt.setLong(1, peridx);
            stmt.setLong(2, setup.getLoyaltyProgramId());

            try (ResultSet result = stmt.executeQuery()) {

                if (result.next())
                    return result.getString("CARDNO");
            }
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }

        // null means no active card or a failed lookup.
        return null;
    }
    /**
     * Looks up the related person for the card number.
     *
     * @param cardNumber Card number of the person
     * @return The related record ID of the person if any.
     */
    public static long getPeridxFromDatabase(String cardNumber) {

        // Not limited to a program and not ordered, so with several active rows for this card any
        // one may be returned.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT PERIDX FROM PERLOYALTY WHERE CARDNO = ? AND \"ACTIVE\" = 1")) {

            stmt.setString(1, cardNumber);

            try (ResultSet result = stmt.executeQuery()) {

                if (result.next())
                    return result.getLong("PERIDX");
            }
        }
        catch (Exception e) {
            PosUtils.logError(e);
        }

        // 0 means no active card or a failed lookup.
        return 0;
    }

    public static boolean redeemRewards() {
        return true;
    }

}
