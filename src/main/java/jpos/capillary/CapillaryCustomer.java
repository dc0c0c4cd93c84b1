/*
 * Holds a customer's details as Capillary returns them and maps the customer type to a loyalty
 * programme. getLoyaltyTypeIdx queries REFCODE over the shared connection SP.sParams.conn, using
 * only the active codes of group 366. It returns the matching RCIDX, or null when there is no
 * type, no match or an error.
 */
package jpos.capillary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jpos.PosUtils;
import jpos.SP;

/**
 * A customer as Capillary returns it. Its customer type (the Capillary slab) names the loyalty programme
 * (a REFCODE of group 366 with that code) that the customer's loyalty card is given.
 */
public class CapillaryCustomer {
    public String errorMsg = "";
    private String externalId;
    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private String customerType;
    private double pointsBalance;

    /**
     * Returns null at once for a null or empty type, so no query is run.
     */
    public String getLoyaltyTypeIdx() {
        if (customerType == null || customerType.length() == 0) {
            return null;
        }
        try (
                PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT RCIDX FROM REFCODE WHERE "
                        + "RGIDX = 366 AND ACTIVE = 1 AND UPPER(CODE) = ?")
            ) {
            // Both sides are upper-cased, so the match ignores case: a type of "gold" finds the
            // code "Gold".
            stmt.setString(1, customerType.toUpperCase());
            try (ResultSet result = stmt.executeQuery()) {
                // If several active codes match, only the first row returned is used.
                if (result.next()) {
                    return result.getString("RCIDX");
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and falls through to null, which looks the same to the caller
            // as no match.
            PosUtils.logError(ex);
        }
        return null;
    }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getCustomerType() { return customerType; }
    public void setCustomerType(String customerType) { this.customerType = customerType; }
    public void setPointsBalance(double pointsBalance) { this.pointsBalance = pointsBalance; }
}
