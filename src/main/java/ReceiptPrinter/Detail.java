/*
 * Holds one receipt line's product identity, quantities, stock-on-hand, prices, markdown text and
 * discounts. The constructor gives each scalar field an empty or zero default. fixValues strips
 * all money values from a gift product line.
 */
package ReceiptPrinter;

import java.util.List;
import java.util.Vector;

class Detail {

    long nSkuIdx;
    String sStyleCode;
    String sStyleName;
    String sClrName;
    String sSizeVal;
    double nNet;
    double nTaxPer;
    double nQty;
    boolean bSohQtyAvailable;
    double nSohQty;
    double nPickupQty;
    double nPrice;
    double nOrigPrice;
    String sOrigPrice;
    String sMkdMsg;
    boolean bPrintOrigPrice;
    String sAltStyleCode;
    boolean giftProduct;
    /**
     * Discounts applied to this line. fixValues replaces this with a new empty vector rather than
     * clearing the existing one.
     */
    Vector<Disc> vDiscounts = new Vector<>();
    List<?> vNotes;
    String sCustomisation;

    Detail() {
        nSkuIdx = (long) 0;
        sStyleCode = "";
        sStyleName = "";
        sClrName = "";
        sSizeVal = "";
        nNet = (double) 0;
        nTaxPer = (double) 0;
        nSohQty = (double) 0;
        nQty = (double) 0;
        bSohQtyAvailable = false;
        nPickupQty = (double) 0;
        nPrice = (double) 0;
        nOrigPrice = (double) 0;
        sOrigPrice = "";
        sMkdMsg = "";
        bPrintOrigPrice = false;
        giftProduct = false;
        sAltStyleCode = "";
        sCustomisation = "";
    }

    /**
     * Acts only when giftProduct is set. It zeroes the price, net and tax fields, empties the
     * original-price and markdown text, and drops the discounts, while quantities and product
     * fields stay. Call it after giftProduct and the prices have been filled in, or later
     * assignments will restore the values.
     */
    public void fixValues() {
        if (giftProduct) {
            nNet = (double) 0;
            nTaxPer = (double) 0;
            nPrice = (double) 0;
            nOrigPrice = (double) 0;
            sOrigPrice = "";
            sMkdMsg = "";
            bPrintOrigPrice = false;
            vDiscounts = new Vector<>();
        }
    }
}
