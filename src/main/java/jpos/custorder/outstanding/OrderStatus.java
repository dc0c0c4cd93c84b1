/*
 * Pairs each order status with a display name fetched once, when the enum initializes, through
 * SP.getRS.
 */
package jpos.custorder.outstanding;

import jpos.SP;

public enum OrderStatus {
    ReadyToPack(SP.getRS("OrderStatus_ReadyToPack")),
    WaitingForCollection(SP.getRS("OrderStatus_WaitingForCollection"));

    String name;

    OrderStatus(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
