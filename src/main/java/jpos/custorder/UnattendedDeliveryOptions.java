/*
 * Unattended delivery options with numeric codes 0 and 1. Looking up any unknown code, such as 5,
 * falls back to None.
 */
package jpos.custorder;

public enum UnattendedDeliveryOptions
{
    None(0),
    AuthorityToLeave(1);

    private final int value;

    private UnattendedDeliveryOptions(int value) 
    {
        this.value = value;
    }

    public int getValue() 
    {
        return value;
    }
    
    public static UnattendedDeliveryOptions getUnattendedDeliveryOptionsType(int id) 
    {
        for (UnattendedDeliveryOptions i : values()) 
        {
            if (i.getValue() == id) 
            {
                return i;
            }
        }
        
        return UnattendedDeliveryOptions.None;
    }
}
