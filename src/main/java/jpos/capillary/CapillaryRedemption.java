/*
 * Redemption result parsed from the page's JSON; the panel copies its amount, points, balance and
 * coupon.
 */
package jpos.capillary;

public class CapillaryRedemption {

    public String external_id;
    public double balanceAmount;

    public boolean isRedeemable;
    public double maxAmountCanBeRedeemed;
    public double pointsToBeRedeemed;
    public double currentPointsBalance;
    public String couponCode;
}
