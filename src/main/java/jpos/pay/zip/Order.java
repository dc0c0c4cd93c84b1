/*
 * Converts the sale's style lines into a Zip order. Each line with positive quantity becomes an
 * OrderItem priced from the discounted unit price, made tax-inclusive when extended tax is on. The
 * line amounts are summed into totalAmount.
 */
package jpos.pay.zip;

import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.StyleLine;

public class Order {
    public class OrderItem {
        public String name;
        public double quantity;
        public double amount;
        public String sku;
        
        public OrderItem(String name, double quantity, double amount, String barcode) {
            this.name = name;
            this.quantity = quantity;
            this.amount = amount;
            // sku is filled from the barcode argument.
            this.sku = barcode;
        }
        
    }
    
    public double totalAmount;
    public Vector<OrderItem> items = new Vector<>();
    
    public Order(Vector<StyleLine> styleLines) {
        totalAmount = 0;
        for (int i = 0; i < styleLines.size(); i++) {
            StyleLine line = styleLines.elementAt(i);
            // Lines with zero or negative quantity are left out, which also keeps the discount
            // division below from dividing by zero.
            if (line.getQty() > 0) {
                // unit price - (u.disc/qty)
                double unitPrice;
                if (SP.sParams.bUsingExtendedTax)  {
                    // rnd((u.price - u.disc/qty) * (1+taxper/100))
                    unitPrice = SP.sParams.rnd((line.getPrice() - line.getDisc() / line.getQty()) * (1.0 + line.getExtTaxPer() / 100.0));
                }
                else {
                    // rnd(u.price - u.disc/qty)
                    unitPrice = SP.sParams.rnd(line.getPrice() - line.getDisc() / line.getQty());
                }
                // For price 10, discount 3 and quantity 2, the unit price before rnd is 10 - 3/2 =
                // 8.5, and the line amount is that rounded price times 2, scaled to two decimals.
                double lineAmount = PosUtils.scale(unitPrice * line.getQty(), 2);
                items.add(new OrderItem(line.getSkuDescription(), line.getQty(), lineAmount, line.getBarcode()));
                totalAmount += lineAmount;
            }
        }
    }
}
