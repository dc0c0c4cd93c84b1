/*
 * Result of a redemption reversal: the org, customer, reversal and redemption ids, the points
 * reversed split into available and expired amounts, and lists of warnings and errors.
 */
package jpos.capillary;

import java.util.ArrayList;

public class CapillaryReverseRedeemResult {

    public class CapillaryIdentifier {
        public String type;
        public String value;
    }

    public class PointsReversedDetails {
        public double available;
        public double expired;
    }

    /**
     * Has no fields, so each entry holds no data.
     */
    public class Warning {

    }

    public class Error {
        public String status;
        public String code;
        public String message;
    }

    public String orgId;
    public CapillaryIdentifier identifier;
    public String customerId;
    public String reversalId;
    public String redemptionId;
    public double pointsReversed;
    public PointsReversedDetails pointsReversedDetails;
    public ArrayList<Warning> warnings;
    public ArrayList<Error> errors;

}
