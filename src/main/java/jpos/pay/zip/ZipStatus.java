/*
 * Enumerates the values a Zip transaction's status can hold.
 */
package jpos.pay.zip;

public enum ZipStatus {
    Pending,
    Approved,
    Cancelled,
    Declined,
    Expired,
    TimeOut,
    Unkonwn
}
