/*
 * Holds one cache search request (session, query data and action) and runs it through the provider
 * that created it. getXML hands this object to the provider, logs any exception and returns null
 * when execution fails.
 */
package jpos.cachesearches;

import jpos.PosUtils;

import org.jdom.Element;

public class CacheSearch
{
    private CacheSearchProvider provider;
    private String searchSession;
    private String data;
    private String action;

    public CacheSearch(CacheSearchProvider provider, String searchSession, String data, String action)
    {
        this.provider = provider;
        this.searchSession = searchSession;
        this.data = data;
        this.action = action;
    }

    /***
     * Executes the search and retrieves the result as an XML element
     * @return the result element, or null on failure
     */
    public Element getXML()
    {
        try
        {
            return provider.executeAndReturnElement(this);
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
            return null;
        }
    }

    public String getSearchSession()
    {
        return searchSession;
    }

    public String getQueryData()
    {
        return data;
    }
    public String getQueryAction()
    {
        return action;
    }
}
