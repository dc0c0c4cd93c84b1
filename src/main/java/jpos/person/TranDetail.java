package jpos.person;

/**
 * One line of a transaction in a person's purchase history (LegacyFrCustomerHistory), read from
 * the person's online query ("details" children). vhidx links it to its TranHist.
 */
public class TranDetail {
    private int vhidx;
    private long vshidx;
    /**
     * Strings start empty, so a field that is never set reads as "" rather than null. qty and net
     * start at 0.
     */
    private String sku = "";
    private String description = "";
    private double qty;
    private double net;

    public int getVhidx() {
        return vhidx;
    }

    public void setVhidx(int vhidx) {
        this.vhidx = vhidx;
    }

    public long getVshidx() {
        return vshidx;
    }

    public void setVshidx(long vshidx) {
        this.vshidx = vshidx;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getNet() {
        return net;
    }

    public void setNet(double net) {
        this.net = net;
    }
}
