/*
 * Holds the fields of one transaction line as a mutable bean with a getter and a setter per field
 * and no validation. The only logic is on actualPrice, which starts at zero and can be built up
 * with addActualTotal; every other BigDecimal and String field starts null and every int field
 * starts at zero.
 */
package jpos.pay;

import java.math.BigDecimal;

public class TransactionDetail {

    /**
     * Int fields default to 0, so an unset value reads the same as an explicit 0.
     */
    private int vhidx;
    private int vshidx;
    private String descrip1;
    private String descrip2;
    /**
     * Apart from actualPrice, the BigDecimal fields stay null until set, so callers doing
     * arithmetic on them must set them first.
     */
    private BigDecimal discount;
    private String discountNotes;
    private BigDecimal discountPer;
    private int discountReasidx;
    private BigDecimal discTax;
    private BigDecimal gross;
    private BigDecimal grossTax;
    private String lineCode;
    private int lineType;
    private BigDecimal net;
    private BigDecimal price;
    private int qtyOld;
    private int retReasidx;
    private int sequenceNumber;
    private int skuidx;
    private BigDecimal stkflag;
    private BigDecimal taxper;
    private String transNumber;
    private int trnfReasidx;
    private int active;
    private int pozdidx;
    private String gvnum;
    /**
     * The quantity is a BigDecimal and can hold fractions, while qtyOld is an int.
     */
    private BigDecimal qty;
    private BigDecimal qtyAvail;
    private int fromVshidx;
    private int deliverWidx;
    private BigDecimal purchaseCost;
    private BigDecimal bestCost;
    private int mkdwnReasidx;
    /**
     * Starts at zero so that addActualTotal can add to it without a prior set.
     */
    private BigDecimal actualPrice = BigDecimal.ZERO;
    private int promo_v;

    public int getVhidx() {
        return vhidx;
    }

    public void setVhidx(int vhidx) {
        this.vhidx = vhidx;
    }

    public String getDescrip1() {
        return descrip1;
    }

    public void setDescrip1(String descrip1) {
        this.descrip1 = descrip1;
    }

    public String getDescrip2() {
        return descrip2;
    }

    public void setDescrip2(String descrip2) {
        this.descrip2 = descrip2;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public String getDiscountNotes() {
        return discountNotes;
    }

    public void setDiscountNotes(String discountNotes) {
        this.discountNotes = discountNotes;
    }

    public BigDecimal getDiscountPer() {
        return discountPer;
    }

    public void setDiscountPer(BigDecimal discountPer) {
        this.discountPer = discountPer;
    }

    public int getDiscountReasidx() {
        return discountReasidx;
    }

    public void setDiscountReasidx(int discountReasidx) {
        this.discountReasidx = discountReasidx;
    }

    public BigDecimal getDiscTax() {
        return discTax;
    }

    public void setDiscTax(BigDecimal discTax) {
        this.discTax = discTax;
    }

    public BigDecimal getGross() {
        return gross;
    }

    public void setGross(BigDecimal gross) {
        this.gross = gross;
    }

    public BigDecimal getGrossTax() {
        return grossTax;
    }

    public void setGrossTax(BigDecimal grossTax) {
        this.grossTax = grossTax;
    }

    public String getLineCode() {
        return lineCode;
    }

    public void setLineCode(String lineCode) {
        this.lineCode = lineCode;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public BigDecimal getNet() {
        return net;
    }

    public void setNet(BigDecimal net) {
        this.net = net;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public int getQtyOld() {
        return qtyOld;
    }

    public void setQtyOld(int qtyOld) {
        this.qtyOld = qtyOld;
    }

    public int getRetReasidx() {
        return retReasidx;
    }

    public void setRetReasidx(int retReasidx) {
        this.retReasidx = retReasidx;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getSkuidx() {
        return skuidx;
    }

    public void setSkuidx(int skuidx) {
        this.skuidx = skuidx;
    }

    public BigDecimal getStkflag() {
        return stkflag;
    }

    public void setStkflag(BigDecimal stkflag) {
        this.stkflag = stkflag;
    }

    public BigDecimal getTaxper() {
        return taxper;
    }

    public void setTaxper(BigDecimal taxper) {
        this.taxper = taxper;
    }

    public String getTransNumber() {
        return transNumber;
    }

    public void setTransNumber(String transNumber) {
        this.transNumber = transNumber;
    }

    public int getTrnfReasidx() {
        return trnfReasidx;
    }

    public void setTrnfReasidx(int trnfReasidx) {
        this.trnfReasidx = trnfReasidx;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getPozdidx() {
        return pozdidx;
    }

    public void setPozdidx(int pozdidx) {
        this.pozdidx = pozdidx;
    }

    public String getGvnum() {
        return gvnum;
    }

    public void setGvnum(String gvnum) {
        this.gvnum = gvnum;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQtyAvail() {
        return qtyAvail;
    }

    public void setQtyAvail(BigDecimal qtyAvail) {
        this.qtyAvail = qtyAvail;
    }

    public int getFromVshidx() {
        return fromVshidx;
    }

    public void setFromVshidx(int fromVshidx) {
        this.fromVshidx = fromVshidx;
    }

    public int getDeliverWidx() {
        return deliverWidx;
    }

    public void setDeliverWidx(int deliverWidx) {
        this.deliverWidx = deliverWidx;
    }

    public BigDecimal getPurchaseCost() {
        return purchaseCost;
    }

    public void setPurchaseCost(BigDecimal purchaseCost) {
        this.purchaseCost = purchaseCost;
    }

    public BigDecimal getBestCost() {
        return bestCost;
    }

    public void setBestCost(BigDecimal bestCost) {
        this.bestCost = bestCost;
    }

    public int getMkdwnReasidx() {
        return mkdwnReasidx;
    }

    public void setMkdwnReasidx(int mkdwnReasidx) {
        this.mkdwnReasidx = mkdwnReasidx;
    }

    public int getVshidx() {
        return vshidx;
    }

    public void setVshidx(int vshidx) {
        this.vshidx = vshidx;
    }

    /**
     * BigDecimal is immutable, so add returns a new value that replaces the field; a null argument
     * throws NullPointerException, and so does any call made after setActualPrice(null). For
     * example, starting from 0 and adding 2.50 and then 1.25 gives 3.75.
     */
    public void addActualTotal(BigDecimal value) {
        this.actualPrice = actualPrice.add(value);
    }

    /**
     * Returns the running total, which is zero if nothing was set or added.
     */
    public BigDecimal getActualPrice() {
        return actualPrice;
    }

    /**
     * Replaces any running total built up by addActualTotal.
     */
    public void setActualPrice(BigDecimal actualPrice) {
        this.actualPrice = actualPrice;
    }

    public int getPromo_v() {
        return promo_v;
    }

    public void setPromo_v(int promo_v) {
        this.promo_v = promo_v;
    }
}
