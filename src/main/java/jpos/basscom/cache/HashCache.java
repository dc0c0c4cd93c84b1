/*
 * Parses an XML string of attribute-only rows into a table of tables. parseXML resets the static
 * counters and target table, then drives a SAX parser whose CacheXMLHandler turns each element
 * carrying attributes into one row, mapping attribute name to value. The static fields are the
 * only link between the two, so they describe just the parse in progress.
 */
package jpos.basscom.cache;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import jpos.basscom.utils.Utils;

import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

 public class HashCache extends XMLTokenizer
 {       
  
  static int records = 0 ;
  static boolean any = false ;
  static Hashtable<String,Hashtable<String,String>> xmlHash = null ;
  static int nextRec = 0 ;
  
  public static class CacheXMLHandler extends HandlerBase
  {
    @Override
    public void endElement(String name) throws SAXException{}
    
    @Override
    public void startElement(String name,AttributeList atts) throws SAXException
    {
      if ( atts.getLength() > 0 )
      {
          try{
                any = false ;
                Hashtable<String,String> colHash = new Hashtable<>(atts.getLength()) ;
                
                for ( int i = 0 ; i < atts.getLength() ; i++ )
                {
                  colHash.put(atts.getName(i),atts.getValue(i));
                  any = true ;
                }
                if ( any )
                {  
                 records++ ;
                 // Rows are keyed by the decimal string of a running counter. With startRec 1 and
                 // three row elements, the keys are "1", "2" and "3". Elements without attributes,
                 // such as the root, add nothing.
                 xmlHash.put(nextRec+"",colHash) ; 
                 nextRec++ ;
                }
          }catch(Exception s){  }
      }
    }
  }
  
  public void endElement(String name) throws SAXException{}
  
  
  public static boolean parseXML(String sXmlCache,Hashtable<String,Hashtable<String,String>> rsetHash,int startRec)
  {
   records = 0 ;
   any = false;
   // The caller's table is filled in place and not cleared here, so an existing key with the same
   // number is overwritten.
   xmlHash = rsetHash ;
   nextRec = startRec ;  
   
   HashCache sample = new HashCache();  
   try{       
           CacheXMLHandler Sxx = new CacheXMLHandler();
           
           Parser parser = new SAXParser();
           parser.setDocumentHandler(Sxx);
           
           parser.setEntityResolver(sample);
           parser.setDTDHandler(sample);
           parser.setErrorHandler(sample);
           try
           {
            InputSource is = new InputSource(new StringReader(sXmlCache));
            parser.parse(is);    
           }
           catch(SAXParseException e)
           {
            Utils.logError(e);
            return false ;
           }
           catch(SAXException e)
           {
            Utils.logError(e);
            return false ;
           }
   }catch(IOException iex){
            return false ;
   }
   // Returns false when parsing fails or when no element carried attributes.
   if ( records == 0 )
    return false ;
  return true ;
 }
}
