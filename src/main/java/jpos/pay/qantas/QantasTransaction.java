/*
 * Holds the state of one points transaction across the calls made by the Qantas class. The
 * constructor starts it as Created with version 0. The start, poll and update responses then fill
 * in IDs, status, version, points and dollar value. generateReceipt turns points and value into
 * fixed-layout text returned by getReceipt. A static helper masks identifiers before they are
 * logged.
 */
package jpos.pay.qantas;

import bass.eftpos.ETran;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.SP;
import jpos.basscom.utils.Utils;

public class QantasTransaction extends ETran {

    private String membershipNumber;
    /**
     * Holds the ID set through setQantasTransactionId and read through getTransactionNumber.
     */
    private String transactionNumber;
    private String ap21QantasTransId;
    private String burnReference;
    private int timeout;
    /**
     * Only ever incremented; undoTransaction compares it with 3.
     */
    private int undoRetryCount = 0;
    private QantasTransactionStatus status;
    /**
     * Sent back as the last field of every update request.
     */
    private int version;
    private boolean burnSelected;
    private int pointsBurnt;
    /**
     * Exposed through getSelectedValue and setSelectedValue, and printed on the receipt.
     */
    private double dollarValue;
    /**
     * Stays empty until generateReceipt runs, so getReceipt returns "" before then.
     */
    private String receipt = "";

    public QantasTransaction(boolean refund, double amount) throws Exception{
        // The store currency code is upper-cased before it goes to ETran, for example "aud"
        // becomes "AUD".
        super("", refund, amount, 0d, SP.sParams.storeCurrency.getCode().toUpperCase(), "");
        this.status = QantasTransactionStatus.Created;
        this.version = 0;
        this.burnSelected = false;
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String membershipNumber) {
        this.membershipNumber = membershipNumber;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getBurnReference() {
        return burnReference;
    }

    public void setBurnReference(String burnReference) {
        this.burnReference = burnReference;
    }

    public boolean isBurnSelected() {
        return burnSelected;
    }

    public void setBurnSelected(boolean burn) {
        burnSelected = burn;
    }

    public void setQantasTransactionId(String id) {
        // Writes transactionNumber, so the getter and setter names differ for the same field.
        this.transactionNumber = id;
    }

    public String getAp21TransactionId() {
        return ap21QantasTransId;
    }

    public void setAp21TransactionId(String id) {
        this.ap21QantasTransId = id;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int time) {
        this.timeout = time;
    }

    public QantasTransactionStatus getStatus() {
        return status;
    }

    public void setStatus(QantasTransactionStatus newStatus) {
        this.status = newStatus;
    }

    public int getPointsBurnt() {
        return pointsBurnt;
    }

    public void setPointsBurnt(int points) {
        this.pointsBurnt = points;
    }

    public double getSelectedValue() {
        return dollarValue;
    }

    public void setSelectedValue(double value) {
        this.dollarValue = value;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    @Override
    public String getReceipt() {
        return receipt;
    }

    public void addUndoRetryCount() {
        undoRetryCount++;
    }

    public int getUndoRetryCount() {
        return undoRetryCount;
    }

    /**
     * Replaces any earlier receipt text with a fresh one. The date and time come from two separate
     * new Date() calls.
     */
    public void generateReceipt() {

        DecimalFormat decFormatter = new DecimalFormat("#,##0.00");
        StringBuilder receipt = new StringBuilder();
        receipt.append("-----------------------------------");
        receipt.append("\r\n");
        receipt.append("          QANTAS POINTS");
        receipt.append("\r\n");
        receipt.append("Date                       ");
        receipt.append(new SimpleDateFormat("dd/MM/yy").format(new Date()).toUpperCase());
        receipt.append("\r\n");
        receipt.append("Time                       ");
        receipt.append(new SimpleDateFormat("HH:mm:ss").format(new Date()).toUpperCase());
        receipt.append("\r\n");
        receipt.append("\r\n");
        receipt.append("POINTS USED");
        String pointsBurnt = Integer.toString(this.pointsBurnt);
        // The width drops from 24 to 23 because "DOLLAR VALUE" is one character longer than
        // "POINTS USED".
        receipt.append(Utils.padRight(pointsBurnt, " ", 24));
        receipt.append("\r\n");
        receipt.append("DOLLAR VALUE");
        // With "#,##0.00", 1234.5 prints as "1,234.50" and 0 prints as "0.00".
        String dollarValue = decFormatter.format(this.dollarValue);
        receipt.append(Utils.padRight(dollarValue, " ", 23));
        receipt.append("\r\n");
        receipt.append("             -------");
        receipt.append("\r\n");
        receipt.append("            COMPLETED");
        receipt.append("\r\n");
        receipt.append("\r\n");
        receipt.append("PLEASE RETAIN AS RECORD OF PURCHASE");
        receipt.append("\r\n");
        receipt.append("-----------------------------------");
        this.receipt = receipt.toString();
    }

    /**
     * Keeps the first and last three characters and stars the middle, so "1234567890" becomes
     * "123****890". Input of six or fewer characters, or null, is returned as is.
     */
    public static String maskCharacters(String input) {
        if (input == null || input.length() <= 6) {
            return input;
        }
        StringBuilder maskedString = new StringBuilder();
        maskedString.append(input.substring(0, 3));
        for (int i = 3; i < input.length() - 3; i++) {
            maskedString.append("*");
        }
        maskedString.append(input.substring(input.length() - 3));
        return maskedString.toString();
    }
}
