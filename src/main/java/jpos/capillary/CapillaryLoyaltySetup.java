/*
 * Reads the loyalty configuration once, at construction: a system parameter string holds the site
 * URL and an optional API URL separated by "@", and the online store setup query supplies a
 * username and password. Getters turn unset values into empty strings. The person screen and
 * redemption screen URLs are derived by appending fixed page paths to the formatted site URL. The
 * two is... predicates use these values to decide which integration is active.
 */
package jpos.capillary;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.RestRequest;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.SystemSettings;

import org.jdom.Element;

public class CapillaryLoyaltySetup {

    /**
     * The screen getters append these paths to the formatted site URL.
     */
    private static final String PERSON_SCREEN = "/index.php";
    private static final String REDEMPTION_SCREEN = "/redeemPoints.php";

    private String loyaltyApiUrl;
    private String baseSiteUrl;
    private String personScreenUrl;
    private String redemptionScreenUrl;
    private String username;
    private String password;

    //API authentication versions
    public static String ApiAuthV1 = "v1.1";
    public static String ApiAuthV2 = "v2";

    public CapillaryLoyaltySetup() {
        loadSettings();
    }

    private void loadSettings() {
        String select = "SELECT PARSTR FROM " + "SYSPARAM WHERE PARIDX = " + SystemSettings.SystemSetting.CAPILLARY_LOYALTY_SETUP.getParidx();

        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, select)) {
            if (sql.next()) {
                // For example, "SITE@API" gives baseSiteUrl SITE and loyaltyApiUrl API, while a
                // value with no "@" gives only the site URL.
                String[] parser = sql.getString(1).split("@");
                if (parser.length > 0) {
                    baseSiteUrl = parser[0];

                    // The API URL is set only when there are exactly two segments, so three or
                    // more leave it null.
                    if (parser.length == 2) {
                        loyaltyApiUrl = parser[1];
                    }

                    // Credentials are fetched only when the online connection check passes;
                    // otherwise they stay null and the getters return empty strings.
                    if (SP.sParams.checkIConn()) {
                        // The query result is written to the shared SP.sParams.root, and a clone
                        // of it is read.
                        SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("capillary_storesetup", Long.toString(SP.sParams.getStoreIdx())).getXML();

                        if (SP.sParams.root != null) {
                            Element root = (Element) SP.sParams.root.clone();
                            if (root.getAttribute("username") != null) {
                                username = root.getAttribute("username").getValue();
                            }

                            if (root.getAttribute("password") != null) {
                                password = root.getAttribute("password").getValue();
                            }
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            PosUtils.logError(ex);
        }
    }

    public String getLoyaltyApiUrl() {
        return StringUtils.nullToEmpty(loyaltyApiUrl);
    }

    public String getPersonScreenUrl() {
        // The URL is recomputed and stored on every call; an empty site URL gives an empty result
        // with no path added.
        personScreenUrl = StringUtils.nullToEmpty(baseSiteUrl);

        if (personScreenUrl.length() > 0) {
            personScreenUrl = RestRequest.formatBaseURL(personScreenUrl) + PERSON_SCREEN;
        }

        return personScreenUrl;
    }

    public String getRedemptionScreenUrl() {
        redemptionScreenUrl = StringUtils.nullToEmpty(baseSiteUrl);

        if (redemptionScreenUrl.length() > 0) {
            redemptionScreenUrl = RestRequest.formatBaseURL(redemptionScreenUrl) + REDEMPTION_SCREEN;
        }

        return redemptionScreenUrl;
    }

    public String getUsername() {
        return StringUtils.nullToEmpty(username);
    }

    public String getPassword() {
        return StringUtils.nullToEmpty(password);
    }

    public String getApiAuthVersion1() {
        return ApiAuthV1;
    }

    public String getApiAuthVersion2() {
        return ApiAuthV2;
    }

    /**
     * This is true only when the configuration string had a non-empty second segment.
     */
    public boolean isUsingLoyaltyApi() {
        return getLoyaltyApiUrl().length() > 0;
    }

    public boolean isUsingCapillaryMicrositeScreen() {
        // The microsite needs all three values: the site URL, the username and the password.
        return getPersonScreenUrl().length() > 0 && getUsername().length() > 0 && getPassword().length() > 0;
    }
}
