/*
 * Resolves a carrier id to a Reference and takes the fourth tab-separated field of its extend text
 * as a tracking URL template, into which a consignment note can be substituted.
 */
package jpos;

public class Carrier
{
    private Reference carrierRef = null;
    private String url = null;

    public  Carrier(long carrierId)
    {
        // An id of zero or below leaves carrierRef null, so toString returns "" and getId returns
        // 0.
        if (carrierId > 0)
        {
            carrierRef = new Reference(carrierId);
            carrierRef.setShowName(true);

            String extend = carrierRef.getExtend();
            if (StringUtils.isNullOrEmpty(extend))
            {
                return;
            }

            String[] parts = extend.split("\t");
            if (parts.length > 3)
            {
                url = parts[3];
            }
        }
    }

    public String getUrl()
    {
        return StringUtils.nullToEmpty(url);
    }

    public String getUrl(String conNote)
    {
        // Replaces every "<connote>" placeholder, in any letter case, with the given note.
        return getUrl().replaceAll("(?i)<connote>", conNote);
    }

    @Override
    public String toString()
    {
        return carrierRef != null ? StringUtils.nullToEmpty(carrierRef.toString()) : "";
    }

    public long getId()
    {
        return carrierRef != null ? carrierRef.getIdx() : 0L;
    }
}
