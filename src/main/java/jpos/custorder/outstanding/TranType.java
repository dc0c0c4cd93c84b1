/*
 * Fixed set of transaction type constants for the outstanding customer order package.
 */
package jpos.custorder.outstanding;

public enum TranType {
    RetailApi,
    PendingReturn,
    ExchangeConfirmed,
    FloorToDoor,
    B2B
}
