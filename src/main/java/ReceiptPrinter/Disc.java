/*
 * Plain holder for one discount's name, reason, promotion index, percentage, amount and loyalty
 * flag.
 */
package ReceiptPrinter;

class Disc {

    String sDiscName = "";
    long nDiscReasIdx = (long) 0;
    long nPromoIdx = (long) 0;
    String sDiscReason = "";
    double nDiscPerc = (double) 0;
    double nDiscAmt = (double) 0;
    boolean bLoyalty = false;

    Disc() {
    }
}
