/*
 * One line of the cart sent with an Openpay order. It holds the item's name and code, a unit price
 * and a line total both in whole cents, and a possibly fractional quantity.
 */
package jpos.pay.openpay;

public class CartItem 
{
	public String ItemName;
    public String ItemCode;
    public int ItemRetailUnitPrice;
    public double ItemQty;
    public int ItemRetailCharge;
    
    public CartItem(String ItemName, String ItemCode, int ItemRetailUnitPrice, double ItemQty, int ItemRetailCharge)
    {
		this.ItemName = ItemName;
        this.ItemCode = ItemCode;
        this.ItemRetailUnitPrice = ItemRetailUnitPrice;
        this.ItemQty = ItemQty;
        this.ItemRetailCharge = ItemRetailCharge;
    }
}
