/*
 * Checks the configured printer port string and reports whether it passes. checkPrinter classifies
 * the string with three regular expressions. Local port names and drive paths pass at once, a
 * server/share path is resolved to a printer name through the printer provider, and any other
 * string is looked up as a print service name. A found service is then checked for accepting jobs
 * and for its provider status. The check gives false when the service refuses jobs or reports
 * status 1; a missing service or any lookup failure gives true.
 */
package jpos.pay;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;

import jpos.SP;

/**
 * Class that works with the printer
 */
public class Printer
{
  /**
   * The port string and the service list are read once, when the instance is created.
   */
  private String posPrint = SP.sParams.printerPort;

  private PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

  private Pattern portPattern;
  private Matcher portMatcher;

  private Pattern serverPattern;
  private Matcher serverMatcher;

  private Pattern filePattern;
  private Matcher fileMatcher;

  /**
   * LPT or COM followed by digits, or PRN, at the start; it is tested against the upper-cased
   * string, so "com3" matches too.
   */
  private static final String PORT_PATTERN = "^(LPT\\d{1,}|COM\\d{1,}|PRN).*$";
  /**
   * Word characters, a colon, then a slash, backslash or pipe, e.g. C:\out\receipt.txt gives group
   * 1 "C".
   */
  private static final String FILE_PATTERN = "^(\\w+)(:[\\\\|/])(.*)$";
  /**
   * Two or more leading separators, then host, separator and share, with optional further
   * segments; for \\host\Receipt, group 2 is "host" and group 4 is "Receipt".
   */
  private static final String SERVER_SHARENAME_PATTERN = "^([\\\\|/]{2,})(.+?)([\\\\|/]{1,})(.+?)(([\\\\|/]{1,})(.*?))*$";

  private static final List<String> LOCALHOST = Arrays.asList("localhost","127.0.0.1");

  private static final boolean isOnline = true;

  public Boolean checkPrinter()
  {
    PrintService service = null;

    portPattern = Pattern.compile(PORT_PATTERN);
    portMatcher = portPattern.matcher(posPrint.toUpperCase());

    serverPattern = Pattern.compile(SERVER_SHARENAME_PATTERN);
    serverMatcher = serverPattern.matcher(posPrint);

    filePattern = Pattern.compile(FILE_PATTERN);
    fileMatcher = filePattern.matcher(posPrint);

    try
    {
      // Order matters: port and drive-path strings return true before the server test, and a
      // string matching none of the three forms is treated as a service name.
      if (portMatcher.find()) return true;
      if (fileMatcher.find()) return true;
      if (serverMatcher.find())
      {
          service = getPrintServiceByServerPath();
      }
      else
      {
        service = getPrintServiceByPrinterName(posPrint);
      }
    }
    catch (Exception e)
    {
        // Any lookup failure counts as passing.
        return true;
    }

    if (service == null) return true;

    if (getIsPrinterAcceptingJobs(service))
    {
      try
      {
        // The status text is parsed as an integer: 1 fails the check, any other number passes, and
        // a non-numeric status throws into the catch and passes.
        if ((Integer.parseInt(getPrinterStatus(service.getName()))) == 1)
            return false;
        else
            return true;
      }
      catch (Exception e)
      {
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  private Boolean getIsPrinterAcceptingJobs(PrintService service)
  {
    PrinterIsAcceptingJobs acceptingJobs = (PrinterIsAcceptingJobs) service.getAttributes().get(PrinterIsAcceptingJobs.class);
    // A missing attribute counts as not accepting jobs.
    return acceptingJobs != null && acceptingJobs.getValue() == 1;
  }

  /**
  Method that accepts printer name and returns corresponding print service
  @param prtName String - printer name (if found in services)
  @return PrintService object by given printer name
  */
  private PrintService getPrintServiceByPrinterName(String prtName) throws Exception
  {
    // Exact, case-sensitive match against the service snapshot; no match gives null, which
    // checkPrinter treats as passing.
    for(int j=0; j<services.length; j++)
    {
      if(services[j].getName().equals(prtName))
      {
        return services[j];
      }
    }
    return null;
  }

  /**
  Method that accepts serverpath and returns corresponding print service (looks up the printer name through the printer provider)
  @return PrintService object by given server path
  */
  private PrintService getPrintServiceByServerPath() throws Exception
  {
    String servPath = "",namePath = "", printerName = "";

    //means that path in config file is in proper template
    if(serverMatcher.matches())
    {
      // matches() requires the whole string to fit the pattern, unlike the find() used in
      // checkPrinter.
      servPath = serverMatcher.group(2);//host name
      namePath = serverMatcher.group(4);//share name

      servPath = LOCALHOST.contains(servPath.toLowerCase()) ? getLocalHostName() : servPath;

      printerName = SP.sParams.PrinterProvider.getPrinterName(servPath,namePath);
    }

    if(!printerName.isEmpty())
    {
      return getPrintServiceByPrinterName(printerName);
    }

    return null;
  }

  private String getPrinterStatus(String prtName) throws Exception
  {
    String printerStatus = SP.sParams.PrinterProvider.getPrinterStatus(prtName);

    return printerStatus;
  }

  private String getLocalHostName() throws IOException
  {
    return InetAddress.getLocalHost().getHostName();
  }
}
