package jpos;

/**
 * One size of a colour (a SKU row) in the colour/size grid of a Style:
 * its index, default barcode, size sequence and the quantities entered
 * against it.
 */
public class Sku
{
    Clr clr;
    long idx;
    String apn;
    double sizeSeq;

    private double qty = 0.0;
    private double origQty = 0.0;
    private double reqQty = 0.0;
    private SkuPrice skuPrice;

    /**
     * The quantity arrives as an int and is kept as a double. The original and required quantities
     * stay 0.0 until setQty(type, qty) or setReqqty sets them.
     */
    public Sku(Clr clr, long skuidx, String apn, int qty, double sizeSeq)
    {
        this.clr = clr;
        this.idx = skuidx;
        this.apn = apn;
        this.qty = qty;
        this.sizeSeq = sizeSeq;
        // skuPrice is assigned only here, one per sku and keyed by its index, so getPrice never
        // meets a null.
        this.skuPrice = new SkuPrice(skuidx);
    }

    public double getQty()
    {
        return qty;
    }

    public void setQty(double qty)
    {
        this.qty = qty;
    }

    /**
     * Sets one of the quantities: 1 the original quantity (as loaded),
     * 6 the required quantity, any other the current quantity.
     */
    public void setQty(int type, double qty)
    {
        switch (type)
        {
            case 1:
                origQty = qty;
                break;
            case 6:
                reqQty = qty;
                break;
            // Every type other than 1 and 6, including 0 and negative codes, sets the current
            // quantity.
            default:
                this.qty = qty;
        }
    }

    public void setReqqty(double reqQty)
    {
        this.reqQty = reqQty;
    }

    /**
     * @return the current selling price of the sku (SKU_PRICE)
     */
    public double getPrice()
    {
        return skuPrice.getPrice();
    }
}
