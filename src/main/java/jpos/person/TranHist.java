/*
 * Holds one transaction's values as plain fields with a getter and setter each, and no checks or
 * conversions. The text fields start as empty strings, so a value never set reads as "" rather
 * than null, and the numbers start at 0. The date is kept as text, in whatever form it was set.
 */
package jpos.person;

/**
 * One transaction of a person's purchase history, as shown in the customer history screen
 * (LegacyFrCustomerHistory), read from the person's online query ("trans" children).
 */
public class TranHist {
    private int transNum;
    private String transDate = "";
    private String store = "";
    private String type = "";
    private double total;
    private String docket = "";
    private int trType;

    public int getTransNum() {
        return transNum;
    }

    public void setTransNum(int transNum) {
        this.transNum = transNum;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getDocket() {
        return docket;
    }

    public void setDocket(String docket) {
        this.docket = docket;
    }

    public int getTrType() {
        return trType;
    }

    public void setTrType(int trType) {
        this.trType = trType;
    }
}
