/*
 * Wraps a promotions engine object reached through JcpApi and tracks a promotions version stored
 * in the POS database. The engine is created lazily from the store's database settings and store
 * idx, and its instance ID is cached in engineInstanceID until finalize releases it.
 * ProcessTransactionsFromXmlDataSet first stamps extended properties onto the dataset's XML schema
 * element, then hands the dataset to the engine and returns the engine's result. The constructor
 * records the PROMOTIONS_VERSION value, so callers can later call promotionsVersionsMatch to see
 * whether it has changed.
 */
package jpos.Promotions;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JRetailPromotions extends JcpObject
{
    /**
     * -1 means no engine exists or creation failed; a positive value is the ID passed to
     * InvokeMethod and ReleaseObject.
     */
    private int        engineInstanceID  = -1;
    /**
     * Read once at construction and then compared against fresh database reads.
     */
    private int        promotionsVersion = -1;
    /**
     * Resolves the three schema prefixes for the XPath in setDatasetExtendedProperty; any other
     * prefix resolves to null.
     */
    private NamespaceContext microsoftNamespaceContext  = new NamespaceContext() {
        @Override
        public String getNamespaceURI(String prefix) {
            String uri;
            if (prefix.equals("xs")) {      // NOLOC
                uri = "http://www.w3.org/2001/XMLSchema";    // NOLOC
            }
            else if (prefix.equals("msdata")) {    // NOLOC
                uri = "urn:schemas-microsoft-com:xml-msdata"; // NOLOC
            }
            else if (prefix.equals("msprop")) { // NOLOC
                uri = "urn:schemas-microsoft-com:xml-msprop";   // NOLOC
            }
            else {
                uri = null;
            }
            return uri;
        }        
        
        @Override
        public String getPrefix(String namespaceURI) {
            // Not needed in this context.
            return null;
        }
        
        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            // Not needed in this context.
            return null;
        }        
    };
    
    /* --- STATIC FIELDS --- */
    private final static String RetailPromotionsGuid = "{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}";    // NOLOC
    
    /* --- INSTANCE METHODS --- */
    private int getEngineInstanceID()
    {
        // While the ID is -1, every call retries creation, so a failure is logged again on each
        // later use.
        if (engineInstanceID == -1)
        {
            try
            {
                // The constructor arguments are the database host, user, password and file,
                // followed by the store idx as a string.
                JcpRequestResult result =
                        JcpApi.CreateObject(RetailPromotionsGuid,
                                            "RetailPromotions.Firebird.PromotionsEngine",    // NOLOC
                                          new Object[]
                                          {
                                             StoreParams.getDbHost(),
                                             StoreParams.getDbUser(),
                                             StoreParams.getDbPassword(),
                                             StoreParams.getDbFile(),
                                             String.valueOf(SP.sParams.getStoreIdx())
                                          });

                // A failed result becomes an exception so that the custom message, error message
                // and stack trace are logged together, one per line.
                if (!result.getSuccess())
                {
                    throw new Exception(result.getCustomMessage() + "\r\n" +
                                        result.getErrorMessage() + "\r\n" +
                                        result.getStackTrace());                    
                }

                engineInstanceID = result.getRequestResultAsInt();
            }
            catch (Exception e)
            {
                PosUtils.logError(e);                
                // Keeps the "no engine" marker after any failure, including one where the result
                // cannot be read as an int.
                engineInstanceID = -1;
            }
        }
        
        return engineInstanceID;
    }
    
    
    
    /**
     * create the promotions engine instance up front
     */
    private void preinitialiseEngine()
    {
        // Clearing the ID first makes this create an engine rather than return a cached one.
        engineInstanceID = -1;
        getEngineInstanceID();
    }
    
    
    
    //Keep a copy of the promotions version at this layer
    public JRetailPromotions()
    {
        super();
        
        preinitialiseEngine();
        
        // This is -1 if the query fails or the table has no rows.
        promotionsVersion = GetPromotionsVersionFromPosDatabase();
        
        // restart the version counter once it has grown too large
        if (promotionsVersion > 100000)
        {
            // The database is reset before the field is set, so both read 1 afterwards. For
            // example, 100001 becomes 1 in both places; if the update fails it is only logged, and
            // promotionsVersionsMatch then reports a mismatch.
            resetPromotionsVersion();
            promotionsVersion = 1;
        }
    }
    
    
    
    private int GetPromotionsVersionFromPosDatabase() 
    { 
        int version = -1;
        
        try 
        { 
            // Only the first row's version is read; try-with-resources closes the query even on
            // failure.
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT version FROM PROMOTIONS_VERSION"))
            {
                if (sql.next()) 
                {
                    version = sql.getInt("version"); 
                }
            }            
        } 
        catch (Exception e) 
        { 
            PosUtils.logError(e);            
        } 
        
        return version; 
    } 
    
    
    
    private void resetPromotionsVersion() 
    { 
        try 
        { 
           try (Statement stmt = SP.sParams.conn.createStatement())
           {
               // There is no WHERE clause, so every row in the table is set to 1.
               stmt.executeUpdate("UPDATE PROMOTIONS_VERSION SET VERSION = 1");     // NOLOC
           }
        } 
        catch (Exception e) 
        { 
            PosUtils.logError(e); 
        } 
    }
    
    
    
    /**
     * Queries the database on every call. If the stored value is -1 and the fresh read also fails
     * with -1, the two still match.
     */
    public boolean promotionsVersionsMatch()
    {
        boolean match = false;
        
        if (promotionsVersion == GetPromotionsVersionFromPosDatabase())
        {
            match = true;
        }
        
        return match;
    }
    
    
    
    /*
     * Pass a dataset containing transactions to the promotions engine 
     * and return the dataset it produces
     */    
    public String ProcessTransactionsFromXmlDataSet(String dataSet, String perIdx, boolean enablePromotions,
            HashMap<String, String> extraProperties) throws Exception {
        
        // With no engine available, the dataset is returned untouched, so no promotion processing
        // happens and no error is raised.
        if (getEngineInstanceID() > 0)
        {
            /*
                *  Instruct the promotions engine to disable promotion calculations
            */
            if (!enablePromotions)
            {
                // Each property reparses and reserialises the whole dataset.
                dataSet = setDatasetExtendedProperty(dataSet, "disable_promotion_calculations", "");     // NOLOC
            }
            
            if (extraProperties != null) {
                for(String key : extraProperties.keySet()) {
                    // A null map value is written as an empty attribute.
                    dataSet = setDatasetExtendedProperty(dataSet, key, extraProperties.get(key));
                }
            }            
            
            // The purge request is one-shot: the flag is cleared before the engine call, so it is
            // not sent again even if that call fails.
            if (SP.sParams.getPromoCachePurgeFlag())
            {
                dataSet = setDatasetExtendedProperty(dataSet, "purge_promotion_cache_for_customer", "");     // NOLOC
                SP.sParams.setPromoCachePurgeFlag(false);
            }
            
            // Sends the possibly modified dataset and perIdx; a successful call returns the
            // engine's dataset as a string.
            JcpRequestResult result =
                    JcpApi.InvokeMethod(RetailPromotionsGuid, engineInstanceID, "ProcessTransactionsFromXmlDataSet", new Object[] {dataSet,perIdx});     // NOLOC

            if (result.getSuccess())
            {
                return result.getRequestResultAsString();
            }
            // On failure only the engine's error message is carried in the thrown exception.
            throw new Exception(result.getErrorMessage());
        }
        else
        {
           return dataSet;
        }
    }
    
    
    /**
     * Adds an msprop-namespaced attribute to the first xs:element under the dataset's schema;
     * setting an existing name replaces its value. If no such element exists, element is null and
     * the call throws out to the caller.
     */
    private String setDatasetExtendedProperty(final String dataSet, final String name, final String value) throws Exception {
        Document doc = DataSetHelper.getDatasetFromXml(dataSet);
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(microsoftNamespaceContext);
        
        Element element = (Element)xPath.evaluate("/NewDataSet/xs:schema/xs:element", doc, XPathConstants.NODE); // NOLOC
        Attr attr = doc.createAttributeNS("urn:schemas-microsoft-com:xml-msprop", "msprop:" + name);    // NOLOC
        attr.setNodeValue(value == null ? "" : value);
        element.getAttributes().setNamedItem(attr);
        
        return DataSetHelper.getXmlStringFromXmlDocument(doc);
    }
    
    

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        
        // Only an engine that was actually created is released, and the ID is cleared afterwards.
        if (engineInstanceID > 0)
        {
            JcpApi.ReleaseObject(RetailPromotionsGuid, engineInstanceID);
            engineInstanceID = -1;
        }
    }
}
