/*
 * Static helpers that convert between a person index and a loyalty card number through the
 * PERLOYALTY table, build a Base64 "user:password" string with optional MD5 hashing, parse JSON
 * into CapillaryResult and CapillaryRedemption with Gson, and write payloads to the rolling log.
 * The lookup, encoding and parsing methods catch their own exceptions and log them through
 * PosUtils. They return null, -1 or a blank object instead of throwing, so callers must check what
 * comes back.
 */
package jpos.capillary;

import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import jpos.PosUtils;
import jpos.SP;
import jpos.logging.RollingLog;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class CapillaryUtils {

    /**
     * Returns the first active card number for the person in CARDNO order, so a person with
     * several active cards always gets the first one in that order. Returns null when no active
     * row exists or the query fails.
     */
    public static String getCardNumberFromDatabase(long peridx) {
        String cardNumber = null;
        try (
                PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT CARDNO FROM PERLOYALTY WHERE "
                        + "PERIDX = ? AND \"ACTIVE\" = 1 ORDER BY CARDNO")
            ) {
            stmt.setLong(1, peridx);
            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    cardNumber = result.getString("CARDNO");
                }
            }

        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        
        return cardNumber;
    }

    public static long getPeridxFromDatabase(String externalID) {
        // Null or empty input returns -1 without touching the database. -1 is the not-found marker
        // that callers test with peridx < 0.
        if ((externalID == null) || (externalID.length() == 0)) {
            return -1;
        }
        long peridx = -1;
        try (
                PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT PERIDX FROM PERLOYALTY WHERE "
                        + "CARDNO = ? AND \"ACTIVE\" = 1")
        ) {
            stmt.setString(1, externalID);
            try (ResultSet result = stmt.executeQuery()) {
                // Only the first matching row is read. The query has no ORDER BY, so if several
                // active rows share a card number, the database decides which index comes back.
                if (result.next()) {
                    peridx = result.getLong("PERIDX");
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        
        return peridx;
    }
    
    public static boolean redeemRewards() {
        return true;
    }
    
    /**
     * Example: user "till1", password "pw" and isHashRequired false give the Base64 of "till1:pw".
     * With hashing, "pw" is first replaced by its 32-character lowercase hex MD5.
     */
    public static String getEncodeBasicAuth(String user_id, String password, boolean isHashRequired) {
        String result = null;
        try {
            String hashpassword = password;
            if (isHashRequired){ 
                hashpassword = DigestUtils.md5Hex(password);
            }
            String baseStr = user_id + ":" + hashpassword;
            // getBytes() without a charset uses the platform default encoding.
            result = new String(Base64.encodeBase64(baseStr.getBytes()));
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return result;
    } 
    
    public static String getMd5Password(String password) {
        String result = null;
        try {
            result = DigestUtils.md5Hex(password);  
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return result;
    }

    /**
     * Gson yields null for null or empty input, and a parse failure is logged and also yields
     * null, so callers treat null as no usable result.
     */
    public static CapillaryResult loadCapillaryResult(String capillaryJson) {
        CapillaryResult capillaryResult = null;

        try {
            Gson gson = new Gson();
            capillaryResult = gson.fromJson(capillaryJson, CapillaryResult.class);
            
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        
        return capillaryResult;
    }
    
    /**
     * Reads only the first customer in the response list. A missing level, such as a null response
     * or an empty list, throws inside the try. The exception is logged and a blank customer is
     * returned, never null.
     */
    public static CapillaryCustomer getCapillaryCustomer(CapillaryResult capillaryResult) {
        CapillaryCustomer capillaryCustomer = new CapillaryCustomer();
        try {
            CapillaryResult.CapillaryResponse.Customers.Customer cust = capillaryResult.response.customers.customer.get(0);
            if (null != cust) {
                capillaryCustomer.setExternalId(cust.external_id);
                capillaryCustomer.setFirstName(cust.firstname);
                capillaryCustomer.setLastName(cust.lastname);
                capillaryCustomer.setMobile(cust.mobile);
                capillaryCustomer.setEmail(cust.email);
                capillaryCustomer.setCustomerType(cust.current_slab);
                capillaryCustomer.setPointsBalance(cust.loyalty_points);
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        return capillaryCustomer;
    }
    
    public static CapillaryRedemption loadCapillaryRedemptionData(String capillaryJson) {
        CapillaryRedemption capillaryRedemption = null;

        try {
            Gson gson = new Gson();
            capillaryRedemption = gson.fromJson(capillaryJson, CapillaryRedemption.class);
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        
        return capillaryRedemption;
    }
    
    /**
     * A true request labels the line Request and false labels it Response. A null jsonObj is
     * written as "null".
     */
    public static void LogCapillaryPayload(boolean request, Object jsonObj) {
        Gson gson = new Gson();
        String json = gson.toJson(jsonObj);
        RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, 
                String.format("Capillary %s : %s", request ? "Request" : "Response", json));
    }
    
}
