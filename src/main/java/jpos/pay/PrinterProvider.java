/*
 * Wraps a remote printer-provider object reached through JcpApi. The object is created on first
 * use, its integer handle is cached in printerProviderID, and each public method invokes one named
 * method on it. A handle of -1 means it has not been created. A failed creation is logged and
 * retried on the next call, and while no handle above 0 exists the public methods return null.
 * finalize releases the handle.
 */
package jpos.pay;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Paths;

import jpos.PosUtils;

public class PrinterProvider extends JcpObject
{
  private int printerProviderID = -1;

  private int getPrinterProviderInstance()
  {
    // Creates the object only while unset; a failed attempt resets to -1, so the next call tries
    // again.
    if (printerProviderID == -1)
    {
      try
      {
        JcpRequestResult result = JcpApi.CreateObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}","Bass.Ap21.Pos.PosPlatformExchange.PrinterProvider", new Object[0]);
        if (result.getSuccess())
          {
            printerProviderID = result.getRequestResultAsInt();
          }
        else
        {
          // The failure details are gathered into one exception so the catch logs them together.
          throw new Exception(result.getCustomMessage() + "\r\n" + result.getErrorMessage() + "\r\n" + result.getStackTrace());
        }
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
        printerProviderID = -1;
      }
    }
    return printerProviderID;
  }

  public String getPrinterName(String serverName, String shareName) throws Exception
  {
    // A handle of 0 counts as unusable too, matching the > 0 test in finalize.
    if (getPrinterProviderInstance() <= 0)
    {
      return null;
    }

    JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}",printerProviderID, "GetPrinterName", new Object[]{serverName, shareName});
    // A failed call throws with the remote error message; on success the first result is returned
    // as a string.
    if (result.getSuccess())
    {
      return result.getRequestResultAsString(0);
    }
    else throw new Exception(result.getErrorMessage());
  }

  public String getPrinterStatus(String printerName) throws Exception
  {
    if (getPrinterProviderInstance() <= 0)
    {
      return null;
    }

    JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}",printerProviderID, "GetPrinterStatus", new Object[]{printerName});
    if (result.getSuccess())
    {
      return result.getRequestResultAsString(0);
    }
    else throw new Exception(result.getErrorMessage());
  }

  public String openDocument(String fileName) throws Exception
  {
    // The file is opened only to prove it is readable and non-empty, before the provider is
    // touched: an empty file returns null, and an open or read failure returns a message naming
    // the file.
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName)))
    {
      if (bufferedReader.readLine() == null) return null;
    }
    catch (Exception e)
    {
      return "File does not exist: " + Paths.get(fileName).getFileName().toString();
    }

    if (getPrinterProviderInstance() <= 0)
    {
      return null;
    }

    JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}",printerProviderID, "OpenDocument", new Object[]{fileName});
    if (result.getSuccess())
    {
      return result.getRequestResultAsString(0);
    }
    else throw new Exception(result.getErrorMessage());
  }

  protected void finalize() throws Throwable
  {
    super.finalize();
    if (printerProviderID > 0)
    {
      JcpApi.ReleaseObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}",printerProviderID);
      printerProviderID = -1;
    }
  }
}
