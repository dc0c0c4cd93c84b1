/*
 * Loads the Omneo loyalty configuration for the current store. A system setting names a column of
 * WHSE, and the store's WHSE row is joined through that column to OMNEO_LOYALTY_SETUP.RCIDX.
 * Loading happens once, in the constructor; the getters then turn null strings into empty ones,
 * and the API auth version falls back to V1. When the setting is empty or no row matches, the
 * program ID stays 0 and every URL getter returns an empty string, so both isUsing checks that
 * take a program ID return false.
 */
package jpos.omneo;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.SystemSettings;

/**
 * Loads the Omneo setup values that have been entered into the database.
 */
public class OmneoLoyaltySetup {
    /**
     * Zero means no setup row was loaded.
     */
    private long loyaltyProgramId = 0;
    private String loyaltyApiUrl;
    private String loyaltyRedemptionScreenUrl;
    private String personScreenUrl;
    private String clientId;
    private String clientSecret;
    private String apiAuthVersion;
    private String transactionIdType;
    private String personIdType;
    private String transactionItemIdType;
    private String rewardDefinitionId;


    public OmneoLoyaltySetup() {
        loadSettings();
    }

    /**
     * Load the setup details from the database
     *
     */
    private void loadSettings() {
        // Column of WHSE that links the store to its loyalty setup
        String whseRef = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.OMNEO_LOYALTY_SETUP);

        // With no column named in the system setting there is nothing to join on, so no query is
        // run.
        if (whseRef.length() > 0) {
            // The setting's value is joined into the SQL as a column name, because a column name
            // cannot be passed as a bind parameter.
            String select = "SELECT O.LOYALTYIDX, O.API_URL, O.REDEEM_SCREEN_URL, O.PERSON_SCREEN_URL, O.CLIENT_ID, O.CLIENT_SECRET," +
                    " O.API_AUTH_VERSION, O.REWARD_DEFINITION_ID, O.TRANSACTION_ID_TYPE, O.PERSON_ID_TYPE, O.TRANSACTION_ITEM_ID_TYPE" +
                    " FROM OMNEO_LOYALTY_SETUP O, WHSE W" +
                    " WHERE W.WIDX = " + SP.sParams.getStoreIdx() +
                    " AND W." + whseRef + " = O.RCIDX";

            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, select)) {
                // The query has no ORDER BY, so if several setup rows match, which one is used
                // depends on the database.
                while (sql.next()) {
                    loyaltyProgramId = sql.getLong("LOYALTYIDX");
                    loyaltyApiUrl = sql.getString("API_URL");
                    loyaltyRedemptionScreenUrl = sql.getString("REDEEM_SCREEN_URL");
                    personScreenUrl = sql.getString("PERSON_SCREEN_URL");
                    clientId = sql.getString("CLIENT_ID");
                    clientSecret = sql.getString("CLIENT_SECRET");
                    apiAuthVersion = sql.getString("API_AUTH_VERSION");
                    transactionIdType = sql.getString("TRANSACTION_ID_TYPE");
                    personIdType = sql.getString("PERSON_ID_TYPE");
                    transactionItemIdType = sql.getString("TRANSACTION_ITEM_ID_TYPE");
                    rewardDefinitionId = sql.getString("REWARD_DEFINITION_ID");

                    // Only the first loyalty setup is used.
                    break;
                }
            } catch (SQLException e) {
                // Only SQLException is caught here, and the fields stay at their defaults after
                // logging.
                PosUtils.logError(e);
            }
        }
    }

    public long getLoyaltyProgramId() { return loyaltyProgramId; }
    public String getLoyaltyApiUrl() {
        return StringUtils.nullToEmpty(loyaltyApiUrl);
    }
    public String getLoyaltyRedemptionScreenUrl() {
        return StringUtils.nullToEmpty(loyaltyRedemptionScreenUrl);
    }
    public String getPersonScreenUrl() {
        return StringUtils.nullToEmpty(personScreenUrl);
    }
    public String getClientId() {
        return StringUtils.nullToEmpty(clientId);
    }
    public String getClientSecret() {
        return StringUtils.nullToEmpty(clientSecret);
    }
    public String getApiAuthVersion() {
        // A null or empty stored version gives "V1"; a stored "V2" is returned unchanged.
        return (apiAuthVersion != null && ! apiAuthVersion.isEmpty())? apiAuthVersion : ApiAuthV1;
    }

    /**
     * Both conditions must hold: a configured API URL and a matching program ID. For example, a
     * setup with ID 5 and a URL returns true for 5 but false for 6.
     */
    public boolean isUsingLoyaltyApi(long loyaltyProgramId) {
        return (getLoyaltyApiUrl().length() > 0 && loyaltyProgramId == getLoyaltyProgramId());
    }
    public boolean isUsingLoyaltyRedemptionScreen(long loyaltyProgramId) {
        return (getLoyaltyRedemptionScreenUrl().length() > 0 && loyaltyProgramId == getLoyaltyProgramId());
    }
    /**
     * Unlike the two checks above, this one does not compare the loyalty program ID.
     */
    public boolean isUsingOmneoPersonScreen() {
        return getPersonScreenUrl().length() > 0;
    }

    public String getTransactionIdType() {
        return StringUtils.nullToEmpty(transactionIdType);
    }
    public String getTransactionItemIdType() {
        return StringUtils.nullToEmpty(transactionItemIdType);
    }
    public String getPersonIdType() {
        return StringUtils.nullToEmpty(personIdType);
    }
    public String getRewardDefinitionId() {
        return StringUtils.nullToEmpty(rewardDefinitionId);
    }


    /**
     * V1 is the fallback that getApiAuthVersion returns when no version is stored.
     */
    public static String ApiAuthV1 = "V1";
    public static String ApiAuthV2 = "V2";
    public static String PersonIdTypeId = "id";
    public static String PersonIdTypeCardNum = "card_number";
}
