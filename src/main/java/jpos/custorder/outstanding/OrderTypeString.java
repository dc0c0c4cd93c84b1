/*
 * Carries a cell's display text together with the order type and urgency the renderer needs;
 * toString gives the text, or an empty string when it is null.
 */
package jpos.custorder.outstanding;

import jpos.StringUtils;
import jpos.Urgency;

public class OrderTypeString {
    private OrderType type;
    private String text;
    private Urgency urgency;

    public OrderTypeString(OrderType type, String text, Urgency urgency){
        this.type = type;
        this.text = text;
        this.urgency = urgency;
    }

    public OrderType getType(){
        return type;
    }

    public Urgency getUrgency(){
        return urgency;
    }

    @Override
    public String toString(){
        return StringUtils.nullToEmpty(text);
    }
}
