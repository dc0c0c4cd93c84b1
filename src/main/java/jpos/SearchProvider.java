package jpos;

import jpos.basscom.cache.IISSearchProvider;
import jpos.basscom.components.ToServ;
import jpos.cachesearches.CacheSearchProvider;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Runs the head office cache searches of ToServ (actions 7, 10, 12, 13 of the
 * cache servlet) through the POS platform's cache search provider. The cookie
 * ToServ keeps per head office is the search session.
 */
public class SearchProvider extends IISSearchProvider
{
    private CacheSearchProvider provider;

    public SearchProvider(StoreParams sParams)
    {
        provider = new CacheSearchProvider(sParams);
    }

    /**
     * @param index the servlet action
     * @param searchText the search criteria XML
     * @param sXmlRset receives "99" and the result XML, as the cache servlet answers
     * @param sXmlCols the search session cookie
     * @return ToServ.ONLINE if a result came back, ToServ.OFFLINE otherwise
     */
    @Override
    public int search(String index, String searchText, StringBuffer sXmlRset, StringBuffer sXmlCols)
    {
        // Cleared first, so an OFFLINE result leaves it empty.
        sXmlRset.setLength(0);
        // The arguments go in the order session cookie, criteria, action.
        Element result = provider.getCacheSearch(sXmlCols.toString(), searchText, index).getXML();
        if (result == null)
            return ToServ.OFFLINE;
        // The "99" prefix makes the result read the same as a reply from the cache servlet.
        sXmlRset.append("99").append(new XMLOutputter().outputString(result));
        return ToServ.ONLINE;
    }
}
