/*
 * Holds one rewards gift: its two ids, name, description, an optional expiry time and the style
 * ids the gift may be taken as. Two gifts are equal when both ids match. toString builds a
 * localized label whose date text comes from a formatter that setExpiryDate keeps in step with the
 * expiry.
 */
package jpos.rewards;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.PosDateFormatter;
import jpos.SP;

public class Gift
{    
    private long giftId;
    private long giftIssueId;
    private String name = "";
    private String description = "";
    private Timestamp expiryDate = null;
    /**
     * Style ids are held as strings. getValidStyles returns this same vector rather than a copy,
     * so changes made through it alter the gift.
     */
    private Vector<String> validStyles = new Vector<String>(); 
    
    /**
     * toString reads the date text from this formatter, not from expiryDate. The formatter starts
     * with no timestamp, and only setExpiryDate updates it.
     */
    private PosDateFormatter dateFormatter = new PosDateFormatter(null,
                                                                  3,
                                                                  3, 
                                                                  0); 
    
    public String toString()
    {
        // With no expiry, the resource string that takes only the name is used.
        if (expiryDate != null)
            return MessageFormat.format(SP.getRS("Gift_Descripion"), name, dateFormatter.toString());
        else
            return MessageFormat.format(SP.getRS("Gift_Descripion_No_Expiry"), name);
    }
    
    public Vector<String> getValidStyles()
    {
        return validStyles;
    }
    
    public long getGiftId()
    {
        return giftId;
    }
    
    public long getGiftIssueId()
    {
        return giftIssueId;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public Timestamp getExpiryDate()
    {
        return expiryDate;
    }
    
    public void setGiftId(long giftId)
    {
        this.giftId = giftId;
    }
    
    public void setGiftIssueId(long giftIssueId)
    {
        this.giftIssueId = giftIssueId;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public void setExpiryDate(Timestamp expiryDate)
    {
        this.expiryDate = expiryDate;
        this.dateFormatter.setTimestamp(this.expiryDate);
    }
    
    /**
     * Equality needs both giftId and giftIssueId to match. Vector.contains relies on this when the
     * redemption panel filters out gifts already on the sale.
     */
    public boolean equals(Object gift)
    {
        if(gift instanceof Gift && this.giftIssueId == ((Gift)gift).giftIssueId && this.giftId == ((Gift)gift).giftId)
            return true;
        return false;
    }
}
