/*
 * Request body for reversing a redemption: an identifier type/value pair, the redemption id and
 * the points to reverse, as text.
 */
package jpos.capillary;

public class CapillaryReverseRedeemRequest {

    public class CapillaryIdentifier {
        public String type;
        public String value;
    }

    /**
     * Created eagerly, so callers can set type and value directly.
     */
    public CapillaryIdentifier identifier = new CapillaryIdentifier();
    public String redemptionId;
    public String pointsToBeReversed;
}
