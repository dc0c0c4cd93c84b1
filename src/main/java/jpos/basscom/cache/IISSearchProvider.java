package jpos.basscom.cache;

/**
 * Interface to define a SearchProvider
 */
public abstract class IISSearchProvider
{

    /**
     * Empty inner class. Because it is not static, each instance needs an enclosing
     * IISSearchProvider.
     */
    public class SearchProvider
    {
    }

    /**
     * Execute Search of implemented Search Service / Provider
     *
     * @param index name of index knowledge base to search
     * @param searchText search query string
     * @return int
     */
    public abstract int search(String index,String searchText,StringBuffer sXmlRset,StringBuffer sXmlCols);

}
