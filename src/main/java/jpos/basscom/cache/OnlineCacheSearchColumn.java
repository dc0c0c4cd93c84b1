/*
 * Reads one column description from the five attributes of a row element (name, title, alignment,
 * width and sort order) into plain string fields.
 */
package jpos.basscom.cache;

import org.jdom.Element;

/*
<row COLNAME="PISTORI" COLWIDTH="81" COLALIGN="LEFT" COLSORT="ASC" COLTITLE="Description"/>
*/

public class OnlineCacheSearchColumn {

    public String Name ;
    public String Title ;
    public String Align ;
    public String Width ;
    public String Sort ;

     public static OnlineCacheSearchColumn DeSerialize(Element columnAttribute)
     {
         try
         {
             // If any of the five attributes is absent, getAttribute returns null and the getValue
             // call throws. The method then returns null, which OnlineCacheSearch stores in that
             // array slot.
             String sColtitle = columnAttribute.getAttribute("COLTITLE").getValue();
             OnlineCacheSearchColumn column = new OnlineCacheSearchColumn();
             column.Title = columnAttribute.getAttribute("COLTITLE").getValue();
             column.Align = columnAttribute.getAttribute("COLALIGN").getValue();
             column.Name = columnAttribute.getAttribute("COLNAME").getValue();
             column.Sort = columnAttribute.getAttribute("COLSORT").getValue();
             column.Width = columnAttribute.getAttribute("COLWIDTH").getValue();
             return (column);
         } catch (Exception q) {return (null);}
     }
}
