/*
 * Carries remote cache-search state between Cacher and the SeCache servlet as XML. serializeToXML
 * writes the request fields into a cachesearch element. DeSerialize reads a metadata reply into a
 * fresh object, whose name, key, code, column-attribute and column fields Cacher copies over its
 * own. Both methods return null on any exception.
 */
package jpos.basscom.cache;

import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/*
<cachesearch>
<cacheidx>105</cacheidx>
<memidx>1</memidx>
<extrawhere>where clause</extrawhere>
<extrafrom>extra join</extrafrom>
<mandatorytableidx>54</mandatorytableidx>
<userwhere>user where clause</userwhere>
<userorder>user orderby clause</userorder>
</cachesearch>
*/
public class OnlineCacheSearch
{
    public long Cacheidx = 0 ;
    public String Memidx = "1" ;
    public String ExtraFrom = "" ;
    public String ExtraWhere = "" ;
    public String MandatoryTableidx = "" ;
    public String UserWhere = "" ;
    public String UserOrder = "" ;
    public String ValidationColumn = "" ;
    public String ValidationValue = "" ;
    public String AllowMulti = "N" ;
    public String CacheName = "" ;
    public String KeyColumnName = "" ;
    public String CodeColumnName = "" ;
    /**
     * Column attributes as raw XML text, later parsed by HashCache.parseXML in
     * Cacher.getColAttribs.
     */
    public String ColumnAttributes = "" ;
    public OnlineCacheSearchColumn[] Columns ;
    /**
     * The page to request. Cacher sets it to 0 for a new search and adds one for each further
     * block, and it is sent with PageSize on every request.
     */
    public int CurrentPage = 0 ;
    public int PageSize = 40 ;

    public static Element serializeToXML(OnlineCacheSearch cacheSearch)
    {
        try
        {
            // Only request fields are written. CacheName, KeyColumnName, CodeColumnName,
            // ColumnAttributes and Columns come back from the servlet and are never sent.
            Element root = new Element("cachesearch");
            root.addContent(new Element("cacheidx").setText(cacheSearch.Cacheidx+""));
            root.addContent(new Element("memidx").setText(cacheSearch.Memidx));
            root.addContent(new Element("extrawhere").setText(cacheSearch.ExtraWhere));
            root.addContent(new Element("extrafrom").setText(cacheSearch.ExtraFrom));            
            root.addContent(new Element("mandatorytableidx").setText(cacheSearch.MandatoryTableidx));
            root.addContent(new Element("userorder").setText(cacheSearch.UserOrder));
            root.addContent(new Element("userwhere").setText(cacheSearch.UserWhere));
            root.addContent(new Element("currentpage").setText(cacheSearch.CurrentPage+""));
            root.addContent(new Element("pagesize").setText(cacheSearch.PageSize+""));
            root.addContent(new Element("validatecolumn").setText(cacheSearch.ValidationColumn));
            root.addContent(new Element("validatevalue").setText(cacheSearch.ValidationValue));
            root.addContent(new Element("validateallowmulti").setText(cacheSearch.AllowMulti));
            return root ;
        }
        catch (Exception e) {return (null);}
    }

    public static OnlineCacheSearch DeSerialize(Element cacheInfoXml)
    {
      try
      {
          OnlineCacheSearch onlineSearchCache = new OnlineCacheSearch();
          onlineSearchCache.CacheName = cacheInfoXml.getChild("cachename").getText();
          onlineSearchCache.KeyColumnName = cacheInfoXml.getChild("keycolumn").getText();
          onlineSearchCache.CodeColumnName = cacheInfoXml.getChild("codecolumn").getText();
          // The colAttribs element is read twice: once kept whole as text, and once walked for its
          // row children, each becoming a column in document order. A missing cachename,
          // keycolumn, codecolumn or colAttribs child throws, and the method returns null.
          onlineSearchCache.ColumnAttributes = elementToString(cacheInfoXml.getChild("colAttribs"));
          List<?> columns = cacheInfoXml.getChild("colAttribs").getChildren("row");
          onlineSearchCache.Columns = new OnlineCacheSearchColumn[columns.size()];
          for (int i=0;i<columns.size();i++) {
              onlineSearchCache.Columns[i] = OnlineCacheSearchColumn.DeSerialize((Element) columns.get(i));
          }
          return (onlineSearchCache);
      }  catch (Exception q) {return (null);}
    }

    public static String elementToString(Element node) {
           XMLOutputter outp = new XMLOutputter();
                   return outp.outputString(node);
    }
}
