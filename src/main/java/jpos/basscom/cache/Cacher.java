/*
 * Routes cache lookups either to a remote servlet or to local query handlers, chosen on each call
 * by whether a ToServ is passed. In remote mode, loadCacheSql must run first. It fills
 * onlineSearchCache from the servlet's reply, and the later search, paging, validation and
 * column-metadata calls reuse that one object, serialize it to XML and post it through doServ. In
 * local mode, getQueryHandler registers a QueryHandler under a numeric string key that
 * startSearch, getNextBlock, validate and clearQH look up. The local metadata calls go to the
 * CacheProvider instead. Remote rows land in caller-supplied hashtables filled by
 * HashCache.parseXML.
 */
package jpos.basscom.cache;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Hashtable;

import jpos.basscom.components.ToServ;
import jpos.basscom.utils.Utils;
import jpos.basscom.utils.Xmls;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

 public class Cacher implements Serializable
 {

  /**
   * Local query handlers, keyed by the decimal string of nextQH at registration: the first handler
   * is "0", the second "1", and so on.
   */
  private Hashtable<String,QueryHandler> qhMap = new Hashtable<>() ;
  private CacheProvider cp = null ;
  /**
   * Reply buffer handed to postToServlet on every doServ call; doServ reads the servlet's answer
   * from it.
   */
  private StringBuffer sReturn = new StringBuffer("") ;
  private int nextQH = 0 ;
  Connection cn = null ;
  /**
   * Remote-mode search state built by loadCacheSql. It is null before that, after a failed load or
   * after clearQH, and then the remote branches return false, -1 or empty text.
   */
  private OnlineCacheSearch onlineSearchCache = null ;

  public Cacher(long memidx,Connection con)
  {
   cp = new CacheProvider(memidx,con);//create the cache provider
   cn = con ;
  }
 
  public boolean startSearch(String qhKey,ToServ toserv,long cacheidx,int rowsPerBlock,
                        String where,Hashtable<String,Hashtable<String,String>> rsetHash,String orderBy)
  {   
   String cacheSearchCriteria = "";
   // The caller's table is emptied first, so rows from an earlier search never mix with the new
   // first page.
   rsetHash.clear() ; 
   if ( toserv != null ){
      if ( (this.onlineSearchCache)!=null ){
         // A new search overwrites the user filter and order and rewinds to page 0. Action 12 asks
         // the servlet for that page, and rows are numbered from 1.
         this.onlineSearchCache.UserWhere = where;
         this.onlineSearchCache.UserOrder = orderBy;
         this.onlineSearchCache.CurrentPage = 0;
         cacheSearchCriteria = elementToString(OnlineCacheSearch.serializeToXML(this.onlineSearchCache));      
         String sXML = doServ(toserv,"12",cacheSearchCriteria);
         if ( sXML != null ){
             return HashCache.parseXML(sXML,rsetHash,1);
         }
      }
      return false ;
   }
   QueryHandler qh = qhMap.get(qhKey);
   return qh.startSearch(toserv,rowsPerBlock,where,rsetHash,orderBy);
  }
  
  public boolean getNextBlock(String qhKey,ToServ toserv,long cacheidx,Hashtable<String,Hashtable<String,String>> rsetHash,int startRec)
  {
   String cacheSearchCriteria = "";
   if ( toserv != null ){
      if ( (this.onlineSearchCache)!=null ){
         // The page advances before serializing, so the first call after startSearch requests page
         // 1. startRec carries on the row numbering from where the caller has reached.
         this.onlineSearchCache.CurrentPage++;
         cacheSearchCriteria = elementToString(OnlineCacheSearch.serializeToXML(this.onlineSearchCache));
         String sXML = doServ(toserv,"13",cacheSearchCriteria);
         if ( sXML != null ){
            return HashCache.parseXML(sXML,rsetHash,startRec);
         }
      }
      return false ;
   }
   
   if ( qhKey == null ){ return false ; }
   QueryHandler qh = qhMap.get(qhKey);
   return qh.getNextBlock(rsetHash,startRec);
  }
  
  public boolean startSearchXml(String qhKey,String eWhere,int rowsPerBlock,Xmls xml,String orderBy)
  {
   QueryHandler qh = qhMap.get(qhKey);
   return qh.startSearchXml(eWhere,rowsPerBlock,xml,orderBy);
  }
  
  public boolean getNextBlockXml(String qhKey,Xmls xml)
  {
   QueryHandler qh = qhMap.get(qhKey);
   return qh.getNextBlockXml(xml);
  }
    
  public boolean validate(String qhKey,ToServ toserv,long cacheidx,String column, String value,String[] sqlReturn,boolean bMulti)
  { 
   String cacheSearchCriteria = "";
   if ( toserv != null )
   {
      if ( (this.onlineSearchCache)!=null ){
         // Action 10 checks one value against a column. The reply holds three length-prefixed
         // fields that getPar splits out, so sqlReturn needs room for three entries.
         this.onlineSearchCache.ValidationColumn = column;
         this.onlineSearchCache.ValidationValue = value;
         if ( bMulti ){
            this.onlineSearchCache.AllowMulti = "Y";
         }else{
            this.onlineSearchCache.AllowMulti = "N";
         }
         cacheSearchCriteria = elementToString(OnlineCacheSearch.serializeToXML(this.onlineSearchCache));
         String sGot = doServ(toserv,"10",cacheSearchCriteria);
         if ( sGot == null )
           return false ;

         sqlReturn[0] = getPar(sGot,3,1);
         sqlReturn[1] = getPar(sGot,3,2);
         sqlReturn[2] = getPar(sGot,3,3);
         return true ;
      }
      return false ;
   }
   QueryHandler qh = qhMap.get(qhKey);
   return qh.validate(toserv,column,value,sqlReturn,bMulti);
  } 
  
  public boolean validate(String qhKey,ToServ toserv,long cacheidx,String column, String value,String[] sqlReturn)
  {
     return validate(qhKey,toserv,cacheidx,column,value,sqlReturn,false);
  }
  
  public void clearQH(String qhKey,ToServ toserv)
  {
    // Only local handlers are closed and dropped; in remote mode nothing happens and
    // onlineSearchCache is kept.
    if ( toserv == null ){
      QueryHandler qh = qhMap.get(qhKey);
      qh.close() ;
      qhMap.remove(qhKey);
      this.onlineSearchCache = null ;
    }
  }
  
  public String getQueryHandler(ToServ toserv,long cacheidx,String mandTable,String fromTable,String where)
  {
   // Remote mode keeps no handler, so it returns the fixed key "0" without registering anything.
   if ( toserv != null )
      return "0" ;
   QueryHandler qh = new QueryHandler(cn,this,cacheidx,mandTable,fromTable,where);     
   String sRet = String.valueOf(nextQH) ;
   qhMap.put(sRet,qh);
   nextQH++;
   return sRet ;
  }
  
  public String getCacheSql(ToServ toserv,long cacheidx,String mandTable,String fromTable,String where)
  {
   // This always asks the local CacheProvider, whatever toserv is; any failure is logged and
   // yields null.
   try{
    return cp.getCacheSql(cacheidx,mandTable,fromTable,where);
   }catch(Exception q){
    Utils.logError(q);
   }
   return null ;
  }
  
  public void loadCacheSql(ToServ toserv,long cacheidx,String mandTable,String fromTable,String where)
  {
   if ( toserv != null ){ 
    toserv.setSearchurl(false);
    this.onlineSearchCache = new OnlineCacheSearch();
    this.onlineSearchCache.Cacheidx = cacheidx;
    this.onlineSearchCache.MandatoryTableidx = mandTable;
    this.onlineSearchCache.ExtraFrom = fromTable;
    this.onlineSearchCache.ExtraWhere = where;
    try{
      String cacheSearchCriteria = elementToString(OnlineCacheSearch.serializeToXML(this.onlineSearchCache));

       // Action 7 returns cache metadata. From it the name, key column, code column, raw
       // column-attribute XML and column list are copied into the object that already holds the
       // caller's cache and table arguments.
       String cacheInfo = doServ(toserv,"7",cacheSearchCriteria);
       StringReader stringReader = new StringReader(cacheInfo);
       SAXBuilder builder = new SAXBuilder();
       Document doc = builder.build(stringReader);
       Element cacheInfoXml = doc.getRootElement();
       OnlineCacheSearch cacheResult = OnlineCacheSearch.DeSerialize(cacheInfoXml);
       this.onlineSearchCache.CacheName = cacheResult.CacheName;
       this.onlineSearchCache.KeyColumnName = cacheResult.KeyColumnName;
       this.onlineSearchCache.CodeColumnName = cacheResult.CodeColumnName;
       this.onlineSearchCache.ColumnAttributes = cacheResult.ColumnAttributes;
       this.onlineSearchCache.Columns = cacheResult.Columns;
       
    }catch(Exception e){
      // Any failure, including a null or unparsable reply or a null DeSerialize result, leaves
      // remote mode without state.
      this.onlineSearchCache = null ;
    }
   }else{
     try{
      cp.loadCacheSql(cacheidx,mandTable,fromTable,where);
     }catch(Exception q){
      Utils.logError(q);
     }
   }
  }
  private String elementToString(Element node) {
   XMLOutputter outp = new XMLOutputter();
   return outp.outputString(node);
  }  
  public int getColCount(ToServ toserv,long cacheidx)
  {
   if (toserv != null ){
        if ( this.onlineSearchCache != null ){
           // The count is the length of the column array taken from the metadata reply.
           return (this.onlineSearchCache.Columns).length;
        }
       return -1 ;
   }else{ 
     return cp.getColCount(cacheidx);
   }
  }
  
  public String getCacheName(ToServ toserv,long cacheidx)
  {
   if (toserv != null ){
        if ( this.onlineSearchCache != null ){
        return this.onlineSearchCache.CacheName ;
        }
       return "" ;
   }else{ 
     return cp.getCacheName(cacheidx);
   }
  }
  
  public String getColName(ToServ toserv,long colNum,long cacheidx)
  {
   if (toserv != null ){
        if ( this.onlineSearchCache != null ){
          // colNum is a zero-based index into that column array.
          return ((this.onlineSearchCache.Columns)[(int)colNum]).Name ;
       }
       return "";
   }else{ 
     return cp.getColName(colNum,cacheidx);
   }
  }
  
  public String getUniqueidxName(ToServ toserv,long cacheidx)
  {
   if (toserv != null ){
     if ( this.onlineSearchCache != null ){
         return this.onlineSearchCache.KeyColumnName ;
     }
     return "";
   }else{ 
     return cp.getUniqueidxName(cacheidx);
   }
  }
  
  public boolean getColAttribs(ToServ toserv,long cacheidx,Hashtable<String,Hashtable<String,String>> colHash)
  {
   if (toserv != null ){
     String sXML = null;
     if ( this.onlineSearchCache != null ){
         // ColumnAttributes is the colAttribs element kept as XML text by
         // OnlineCacheSearch.DeSerialize. It is parsed here into one table per row element,
         // numbered from 1.
         sXML = this.onlineSearchCache.ColumnAttributes ;
     }
     if ( sXML != null ){
        return HashCache.parseXML(sXML,colHash,1);
     }
     return false ;
   }else{ 
     return cp.getColAttribs(cacheidx,colHash);
   }
  }
  
  
  /**
   * Posts one action to the SeCache servlet and returns the reply payload. The result is null when
   * the post status is 0 or the reply lacks the "99" prefix followed by at least one more
   * character; for example, "99<x/>" yields "<x/>".
   */
  private String doServ(ToServ toserv,String action,String sdata)
  {   
   int status = toserv.postToServlet(action,sdata,"jpos.basscom.servlets.SeCache",cn,sReturn,false,false);

   if ( status == 0 )
     return null ;
   if ( sReturn.length() >= 3 && sReturn.substring(0,2).equals("99") )
     return sReturn.substring(2,sReturn.length());
   return null ;
  }  
  
   /**
    * Reads field parNum (counting from 1) from a reply that begins with pars nine-character length
    * fields, followed by the joined values. With pars 3 and lengths 5, 2 and 4, the values start
    * at offset 27, and field 2 starts at 27+5=32 and runs 2 characters.
    */
   public String getPar(String sdata,int pars,int parNum)
   {  
     int start = pars*9 ;// =number of arguments
     int offset = 0 ;
     for (int r = 1 ; r < parNum ; r++ )
	 {
       start += Integer.parseInt(sdata.substring(offset,offset+9).trim()) ;
       offset += 9 ;
	 }	
     return sdata.substring(start,start+Integer.parseInt(sdata.substring(offset,offset+9).trim()));
	}

  public CacheProvider getCProvider()
  { return cp ; }
 }
