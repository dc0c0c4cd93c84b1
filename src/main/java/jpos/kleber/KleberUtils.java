/*
 * Loads Kleber data-verification settings from a system-parameter blob and exposes them, together
 * with email, phone and address validation calls, to Java callers and to a JavaScript context.
 * getInstance builds one shared instance lazily. Each time it is called, it checks the cached
 * temporary request key and refreshes it when the key is missing, expired or within a day of
 * expiry. The constructor parses the settings, loads any unexpired key from the KLEBER_AUTH table,
 * and creates the API client. Validation calls check their flag, then go through RunWithRefresh,
 * which retries once with a fresh key. New keys come from the "kleber_api" online query and are
 * saved to row IDX 1 of KLEBER_AUTH.
 */
package jpos.kleber;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.logging.Level;

import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.basscom.utils.Utils;
import jpos.logging.RollingLog;

import org.jdom.Element;

public class KleberUtils  {

    // Make public methods available within the JavaScript context
	@JsAccessible
	public boolean isKleberEnabled() {
		return kleberEnabled;
	}

	@JsAccessible
	public String getKleberURL() {
		return kleberURL;
	}
	@JsAccessible
	public boolean isEmailValidationEnabled() {
		return emailValidationEnabled;
	}

	@JsAccessible
	public boolean isPhoneValidationEnabled() {
		return phoneValidationEnabled;
	}

	@JsAccessible
	public boolean isAddressValidationEnabled() {
		return addressValidationEnabled;
	}

	@JsAccessible
	public int getMinAlphaChars() {
		return minAlphaChars;
	}

	@JsAccessible
	public boolean isAuAddressValidationEnabled() {
		return auAddressValidationEnabled;
	}

	@JsAccessible
	public boolean isNzAddressValidationEnabled() {
		return nzAddressValidationEnabled;
	}

	@JsAccessible
	public boolean isUkAddressValidationEnabled() {
		return ukAddressValidationEnabled;
	}

	@JsAccessible
	public boolean isCaAddressValidationEnabled() {
		return caAddressValidationEnabled;
	}

	@JsAccessible
	public boolean isOtherAddressValidationEnabled() {
		return otherAddressValidationEnabled;
	}

	@JsAccessible
	public String getToken() {
		return token;
	}
	@JsAccessible
	public void writeLog(String log) {
		// Lets script code write to the same KLEBER rolling log as the Java side, always at INFO
		// level.
		RollingLog.log(RollingLog.LogType.KLEBER, Level.INFO, log);
	}

	private boolean kleberEnabled = false;
    private String kleberURL;
    private boolean emailValidationEnabled = false;
    private boolean phoneValidationEnabled = false;
    private boolean addressValidationEnabled = false;
    private int minAlphaChars = 3;

    private boolean auAddressValidationEnabled = false;
    private boolean nzAddressValidationEnabled = false;
    private boolean ukAddressValidationEnabled = false;
    private boolean caAddressValidationEnabled = false;
    private boolean otherAddressValidationEnabled = false;
    private String token = null;
    /**
     * Shared instance created by the first getInstance call; later calls reuse it whatever
     * StoreParams they pass.
     */
    private static KleberUtils kleberUtils = null;
    public static final String DEFAULT_URL = "https://kleber.datatoolscloud.net.au";
    /**
     * Error text from the online query that switches Kleber off for this instance instead of being
     * treated as a failure.
     */
    public static final String SYSPARAM_DISABLED = "SysparamDisabled";
    //Add the new country of support below
    public static final String AUSTRALIA = "AU";
    public static final String NEWZEALAND = "NZ";
    public static final String CANADA = "CA";
    public static final String UNITEDKINGDOM = "GB";

	private StoreParams sParams;

    private KleberApi api;

    private Instant tokenExpiryDate;

    public static KleberUtils getInstance(StoreParams psParams) {
        try{
            if (kleberUtils == null) {
                kleberUtils = new KleberUtils(psParams);
            }
            // A forced refresh runs when there is no key or it has already expired. A key still
            // valid but expiring within 86400 seconds gets an optional refresh, where a failed
            // database save is only logged. For example, a key expiring in 3 hours takes the
            // second branch.
            if (kleberUtils.token == null || kleberUtils.token.isEmpty() || kleberUtils.tokenExpiryDate == null || kleberUtils.tokenExpiryDate.isBefore(Instant.now())) {
                kleberUtils.RefreshToken(true);
            } else if(kleberUtils.tokenExpiryDate.isBefore(Instant.now().plusSeconds(24 * 60 * 60))){
                kleberUtils.RefreshToken(false);
            }
        }catch(Exception e){
            PosUtils.logError(e);
        }
        return kleberUtils;
    }

    public KleberUtils(StoreParams psParams) {
        try{
          sParams = psParams;

          if (sParams == null) {
              throw new IllegalArgumentException("Argument psParams is invalid");
          }

          // The setting holds a BLOB index; zero or a negative value means Kleber is off, and
          // nothing else is read.
          long sysParamBlobidx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.KLEBER_DATA_VERIFICATION);
          kleberEnabled = sysParamBlobidx > 0;
          if (!kleberEnabled) return;

          String blob = Utils.getBLOBText(psParams.conn, sysParamBlobidx);

          // Fields are separated by the control character 3. Index 1 is the URL, 2 the email flag,
          // 3 the phone flag, 4 the address flag, 5 the minimum alpha characters, and 6 the
          // country flag list; index 0 is not read.
          String[] tokens = blob.split(String.valueOf((char) 03));
          // Only two shapes are accepted: exactly 3 fields (URL and email flag only) or 7 or more.
          // For example, 4, 5 or 6 fields disable Kleber.
          if (tokens.length < 7 && tokens.length != 3) {
              kleberEnabled = false;
              return;
          }
          kleberURL = tokens[1];
          if (kleberURL.isEmpty()) {
              kleberURL = DEFAULT_URL;
          }
          if(!kleberURL.startsWith("https")) {
              if(kleberURL.startsWith("http")) {
                kleberURL = kleberURL.replaceFirst("http", "https");
              } else {
                kleberURL = "https://" + kleberURL;
              }
          }
          emailValidationEnabled = tokens[2].equalsIgnoreCase("1");
          if (tokens.length >= 7) {
              phoneValidationEnabled = tokens[3].equalsIgnoreCase("1");
              addressValidationEnabled = tokens[4].equalsIgnoreCase("1");
              try {
                  // Values outside 1 to 10 or non-numeric text fall back to 3; for example "0" or
                  // "12" give 3, while "5" is kept.
                  minAlphaChars = Integer.parseInt(tokens[5]);
                  if (minAlphaChars < 1 || minAlphaChars > 10) {
                      minAlphaChars = 3;
                  }
              } catch (NumberFormatException ex) {
                  minAlphaChars = 3;
              }
              // Expects exactly five comma-separated flags in the order AU, NZ, GB, CA, other.
              // Each flag is also gated by the overall address flag. With any other count all
              // country flags stay false, which then turns address validation off below.
              String[] addressTokens = tokens[6].split(",");
              if (addressTokens.length == 5) {
                  auAddressValidationEnabled = addressTokens[0].equalsIgnoreCase("1") && addressValidationEnabled;
                  nzAddressValidationEnabled = addressTokens[1].equalsIgnoreCase("1") && addressValidationEnabled;
                  ukAddressValidationEnabled = addressTokens[2].equalsIgnoreCase("1") && addressValidationEnabled;
                  caAddressValidationEnabled = addressTokens[3].equalsIgnoreCase("1") && addressValidationEnabled;
                  otherAddressValidationEnabled = addressTokens[4].equalsIgnoreCase("1") && addressValidationEnabled;
              }

              // Address validation stays on only if at least one country is enabled
              addressValidationEnabled = addressValidationEnabled && (auAddressValidationEnabled || nzAddressValidationEnabled ||
                      ukAddressValidationEnabled || caAddressValidationEnabled || otherAddressValidationEnabled);
          }
          // Runs only when parsing succeeded. If an exception is thrown earlier, it is logged and
          // api stays unset.
          GetExistingToken();
          api = new KleberApi(kleberURL);
        }catch(Exception e){
            PosUtils.logError(e);
        }

    }

    /**
     * Reads only row IDX 1, and only while its expiry is in the future. If there is no such row or
     * the query fails, token and expiry are cleared to null, so the next getInstance forces a
     * refresh.
     */
    private void GetExistingToken() {
        try (PreparedStatement stmt = sParams.conn.prepareStatement("SELECT TEMP_TOKEN, EXPIRY FROM KLEBER_AUTH WHERE EXPIRY > current_timestamp AND IDX = 1");
             ResultSet result = stmt.executeQuery()) {
            while (result.next()) {
                token = result.getString(1);
                tokenExpiryDate = result.getTimestamp("EXPIRY").toInstant();
                return;
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        token = null;
        tokenExpiryDate = null;
        return;
    }

    /**
     * The error text must match exactly. Only one retry is made, so a second failure, or any other
     * API error, propagates to the caller.
     */
    private <T> KleberModels.KleberResponse<T> RunWithRefresh(KleberAPIFunction<String, KleberModels.KleberResponse<T>> func) throws KleberApiException {
        try {
            return func.run(token);
        } catch (KleberApiException e) {
            if ("Temporary Request Key has expired".equals(e.getErrorMessage())) {
                RefreshToken(true);
                return func.run(token);
            }
            throw e;
        }
    }

    /**
     * Requests a new token from the server then updates the local store. Throws an exception if saving the token
     * fails and a new token is required
     * @param needNewToken True if it's required to get a new token from the server
     */
    private void RefreshToken(boolean needNewToken) {
        if (!kleberEnabled) return;
        // Captured before the request, so the expiry is measured from when the refresh started.
        Instant now = Instant.now();
        // Get a new auth token from the server
        String newToken = "";
        long expirySeconds = 0;
        String errorMessage = "";

        // Uses the global SP.sParams query provider and connection rather than this instance's
        // sParams.
        Element apiResponse = SP.sParams.OnlineQueryProvider.getOnlineQuery("kleber_api", "").getXML();
        if(apiResponse == null) {
            errorMessage = "Null response from POS Gateway";
        } else if(apiResponse.getChild("TemporaryRequestKey") == null && apiResponse.getChild("ErrorMessage") != null) {
            errorMessage = apiResponse.getChild("ErrorMessage").getValue();
            if(errorMessage.equals(SYSPARAM_DISABLED)) {
                kleberEnabled = false;
                return;
            }
        } else {
            newToken = apiResponse.getChild("TemporaryRequestKey").getValue();
            // ExpirySeconds is relative; for example "3600" makes the key valid until now plus one
            // hour.
            expirySeconds = Long.parseLong(apiResponse.getChild("ExpirySeconds").getValue());
        }

        // On every error path newToken stays empty, so the current token and expiry are left
        // unchanged.
        if (newToken.length() > 0) {
            token = newToken;
            tokenExpiryDate = now.plusSeconds(expirySeconds);

            // Save in the auth table so it can be used next time this app is run.
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("UPDATE KLEBER_AUTH SET TEMP_TOKEN = ?, EXPIRY = ? WHERE IDX = 1")) {
                stmt.setString(1, token);
                stmt.setTimestamp(2, Timestamp.from(tokenExpiryDate));
                // Tries an update first and inserts row IDX 1 only when no row was updated, so the
                // table keeps a single auth row.
                int updatedRows = stmt.executeUpdate();

                if (updatedRows == 0) {
                    try (PreparedStatement stmtInner = SP.sParams.conn.prepareStatement("INSERT INTO KLEBER_AUTH (IDX, TEMP_TOKEN, EXPIRY) VALUES (1, ?, ?)")) {
                        stmtInner.setString(1, token);
                        stmtInner.setTimestamp(2, Timestamp.from(tokenExpiryDate));
                        stmtInner.execute();
                    } catch (SQLException e) {
                        PosUtils.logError(e);
                        // The in-memory token is already replaced here. Only a forced refresh
                        // turns a save failure into an exception; an optional one just logs it.
                        if (needNewToken) {
                            throw new IllegalStateException("Failed to update Kleber token in DB", e);
                        }
                    }
                }
            } catch (SQLException e) {
                PosUtils.logError(e);
                if (needNewToken) {
                    throw new IllegalStateException("Failed to update Kleber token in DB", e);
                }
            }
        }
    }

    public boolean EmailValidationEnabled() {
        return emailValidationEnabled;
    }

    public KleberModels.KleberResponse<KleberModels.DtResponse.EmailResult> ValidateEmail(String email) throws KleberApiException {
        if (emailValidationEnabled) {
            return RunWithRefresh((t) -> api.validateEmail(email, t));
        }
        return FeatureDisabledResponse();
    }

    public boolean PhoneValidationEnabled() {
        return phoneValidationEnabled;
    }

    public KleberModels.KleberResponse<KleberModels.DtResponse.PhoneResult> ValidatePhone(String phone, String countryCode) throws KleberApiException {
        // Phone validation applies only to AU and NZ codes; countryCode is dereferenced, so it
        // must not be null.
        if (phoneValidationEnabled && (countryCode.equals(AUSTRALIA) || countryCode.equals(NEWZEALAND))) {
            return RunWithRefresh((t) -> api.validatePhone(phone, t));
        }
        return FeatureDisabledResponse();
    }

	public int GetMinAlphaChars() {
        return minAlphaChars;
    }

    public boolean AddressValidationEnabled() {
        return addressValidationEnabled;
    }

    /**
     * Null or empty codes are never validated. Codes not listed fall to the "other" flag, so "US"
     * returns otherAddressValidationEnabled. The United Kingdom is matched by "GB".
     */
    public boolean AddressValidationEnabledForCountry(String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) {
            return false;
        }

        switch (countryCode) {
            case AUSTRALIA:
                return auAddressValidationEnabled;
            case NEWZEALAND:
                return nzAddressValidationEnabled;
            case CANADA:
                return caAddressValidationEnabled;
            case UNITEDKINGDOM:
                return ukAddressValidationEnabled;
            default:
                return otherAddressValidationEnabled;
        }
    }

    public KleberModels.KleberResponse<KleberModels.DtResponse.AddressSearchResult> SearchAddress(String address, String countryCode) throws KleberApiException {
        if (AddressValidationEnabledForCountry(countryCode)) {
			KleberModels.KleberResponse<KleberModels.DtResponse.AddressSearchResult> result =
            	RunWithRefresh((t) -> api.searchAddress(address, countryCode, t));
			// A null API result is reported to the caller as a disabled-feature response.
			return result == null ? FeatureDisabledResponse() : result;
        }

        return FeatureDisabledResponse();
    }

    public KleberModels.KleberResponse<KleberModels.DtResponse.AddressRetrieveResult> RetrieveAddress(String recordId) throws KleberApiException {
        // No enabled or per-country check is made here; the call always goes to the API.
        return RunWithRefresh((t) -> api.retrieveAddress(recordId, t));
    }

    public KleberModels.KleberResponse<KleberModels.DtResponse.AddressVerifyResult> VerifyAddress(KleberModels.DtResponse.Address req, String countryCode) throws KleberApiException {
        if (AddressValidationEnabledForCountry(countryCode)) {
			KleberModels.KleberResponse<KleberModels.DtResponse.AddressVerifyResult> result =
            	RunWithRefresh((t) -> api.verifyAddress(req, countryCode, t));
			return result == null ? FeatureDisabledResponse() : result;
        }
        return FeatureDisabledResponse();
    }

    /**
     * Only FeatureEnabled is set, to false; every other field of the response keeps its default.
     */
    private <T> KleberModels.KleberResponse<T> FeatureDisabledResponse() {
        KleberModels.KleberResponse<T> response = new KleberModels.KleberResponse<>();
        response.FeatureEnabled = false;

        return response;
    }

    @FunctionalInterface
    public interface KleberAPIFunction<T,R> {
        R run(T t) throws KleberApiException;
    }
}
