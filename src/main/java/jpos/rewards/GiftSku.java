package jpos.rewards;

/**
 * A gift together with the sku chosen for it.
 */
public class GiftSku 
{
    private Gift gift;
    private long skuidx;
    
    /**
     * skuidx is the sku scanned for the gift. The redemption panel only builds one when skuidx >
     * 0.
     */
    public GiftSku(Gift gift, long skuidx)
    {
        this.gift = gift;
        this.skuidx = skuidx;
    }
    
    public Gift getGift()
    {
        return gift;
    }
    
    public long getSkuidx()
    {
        return skuidx;
    }
    
}
