/*
 * Outcomes of scanning a SKU for packing, each carrying its message text; SUCCESS carries an empty
 * one.
 */
package jpos.custorder.scanpack;

import jpos.SP;

public enum ScanPackResult {
    SUCCESS(""),
    NOT_ON_ORDER(SP.getRS("Scan_Pack_Not_On_Order")),
    SKU_FULLY_PACKED(SP.getRS("Scan_Pack_Sku_Fully_Packed"));

    private String message;
    ScanPackResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
