/*
 * Status names must match server status text exactly, since parsing uses valueOf.
 */
package jpos.pay.qantas;

public enum QantasTransactionStatus {
    Created,
    BurnSelected,
    Complete,
    Cancelled,
    Undo,
    OK
}
