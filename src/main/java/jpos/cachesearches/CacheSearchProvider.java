package jpos.cachesearches;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Calendar;

import javax.swing.JOptionPane;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.Settings;
import jpos.StoreParams;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class CacheSearchProvider extends JcpObject
{
    private int cacheSearchProviderID = -1;
    private StoreParams storeparams;

    public CacheSearchProvider(StoreParams storeparams)
    {
        this.storeparams = storeparams;
    }

    public StoreParams getStoreParams()
    {
        return storeparams;
    }

    private int getCacheSearchProviderInstance()
    {
        if(cacheSearchProviderID == -1)
        {
            try
            {
                JcpRequestResult result = JcpApi.CreateObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", "Bass.Ap21.Pos.PosPlatformExchange.CacheSearchProvider", new Object[0]);

                if(!result.getSuccess())
                    throw new Exception(result.getCustomMessage() + "\r\n" + result.getErrorMessage() + "\r\n" + result.getStackTrace());

                cacheSearchProviderID = result.getRequestResultAsInt();
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
                cacheSearchProviderID = -1;
            }
        }

        return cacheSearchProviderID;
    }

    /***
     * Returns a search object for the given session, query data and action
     * @param searchSession
     * @param data
     * @param action
     * @return the search object
     */
    public CacheSearch getCacheSearch(String searchSession, String data, String action)
    {
        return new CacheSearch(this, searchSession, data.replace("\u0003", "#{CHR3};"), action);
    }

    /**
     * Executes the search and returns the result as an XML Element
     * @param cacheSearch
     * @return the result element, or null if there is none
     * @throws Exception
     */
    public Element executeAndReturnElement(CacheSearch cacheSearch) throws Exception
    {
        if (getCacheSearchProviderInstance() > 0)
        {
            JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", cacheSearchProviderID, "ExecuteSearch", new Object[]{cacheSearch.getSearchSession(), cacheSearch.getQueryData(), cacheSearch.getQueryAction()});
            if (result.getSuccess())
            {
                Element element = processResult(result, cacheSearch);
                return element;
            }
            else
            {
                throw new Exception(result.getErrorMessage());
            }
        }

        return null;
    }

    private Element processResult(JcpRequestResult result, CacheSearch cacheSearch)
    {
        try
        {
            String resultString = result.getRequestResultAsXmlString();

            logOnlineQuery(resultString, cacheSearch);

            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new StringReader(resultString));
            Element returnXml = doc.getRootElement();

            if (!returnXml.getName().equals("Error"))
            {
                return returnXml;
            }

            if (returnXml.getAttribute("desc").getValue().equals("LinkDown"))
            {
                storeparams.getStatusListener().setStatus(false);
            }
            else if (returnXml.getAttribute("desc").getValue().equals("No Docket"))
            {
                // Document contains no docket, nothing to report
            }
            else
            {
                if(returnXml.getChild("Exception") != null)
                {
                    String error_message = returnXml.getChild("Exception").getAttributeValue("error_message").replace("\n", "\r\n");

                    PosUtils.logError(String.format("%s\r\n%s", returnXml.getAttribute("desc").getValue(), error_message));
                }
                else
                    DlgMessage.showMessage(null, returnXml.getAttribute("desc").getValue(), StoreParams.res.getString("Error"), -1, JOptionPane.OK_OPTION);
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
        return null;
    }

    private static void logOnlineQuery(String xml, CacheSearch cacheSearch)
    {
        try
        {
            if (Settings.isOnlineQueryWriteToDisk())
            {
                PosUtils.createDirectory("OnlineQueryOutput");

                long uniqueId = Calendar.getInstance().getTimeInMillis();

                File queryDataFile = new File("OnlineQueryOutput", String.format("IIS_%s_%d.txt", cacheSearch.getSearchSession(), uniqueId));

                queryDataFile.createNewFile();

                try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(queryDataFile), "UTF8")))
                {
                    out.write(cacheSearch.getQueryData());
                }

                File queryOutputFile = new File("OnlineQueryOutput", String.format("IIS_%s_%d.xml", cacheSearch.getSearchSession(), uniqueId));

                queryOutputFile.createNewFile();

                try (BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(queryOutputFile), "UTF8")))
                {
                    outputWriter.write(xml);
                }
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (cacheSearchProviderID > 0)
        {
            JcpApi.ReleaseObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", cacheSearchProviderID);
            cacheSearchProviderID = -1;
        }
    }
}
