/*
 * Lists the kinds of customer order. Each has a display name from SP.getRS and an icon built once,
 * when the enum initializes, from a PNG file name appended to SP.sParams.imagepath.
 */
package jpos.custorder.outstanding;

import javax.swing.ImageIcon;

import jpos.SP;

public enum OrderType {
    CustomerPickup(SP.getRS("OrderType_CustomerPickup"), new ImageIcon(SP.sParams.imagepath + "CustPickupOrder.png")),
    StoreDespatch(SP.getRS("OrderType_StoreDespatch"), new ImageIcon(SP.sParams.imagepath + "StoreDespatchOrder.png")),
    CurrentStoreDespatch(SP.getRS("OrderType_CurrentStoreDespatch"), new ImageIcon(SP.sParams.imagepath + "CurrentStoreDespatchOrder.png"));

    String name;
    ImageIcon icon;

    OrderType(String name, ImageIcon icon){
        this.name = name;
        this.icon = icon;
    }

    public String getName(){
        return name;
    }

    public ImageIcon getIcon(){
        return icon;
    }
}
