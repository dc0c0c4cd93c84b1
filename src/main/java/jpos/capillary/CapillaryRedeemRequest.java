/*
 * Request body for a points redemption: a root holding a list of entries, each pairing a customer
 * with the points redeemed.
 */
package jpos.capillary;

import java.util.ArrayList;

public class CapillaryRedeemRequest extends CapillaryRequest {

    public CapillaryRedeemRoot root;

    public class CapillaryRedeemRoot {
        public ArrayList<Redeem> redeem = new ArrayList<>();
    }

    public class Redeem {
        public CapillaryRequestCustomer customer;
        public double points_redeemed;
    }
}
