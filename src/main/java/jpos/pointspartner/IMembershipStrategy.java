/*
 * Contract for recording a partner membership number and finding a partner by barcode.
 */
package jpos.pointspartner;

public interface IMembershipStrategy {

	boolean setMembership(PointsPartner partner, String membershipNumber, StringBuilder message);

	PointsPartner getPartnerFromBarcode(String barcode);

}
