/*
 * Opens the cash drawer on its own thread: run opens a PrintReceipt for the given port and font,
 * calls OpenCashDrawer, and closes it through try-with-resources.
 */
package ReceiptPrinter;

import java.io.IOException;

import jpos.PosUtils;

public class OpenCashDrawer extends Thread {
	String sPrinterPort = null;
	String sPrinterFont = null;
	
	public OpenCashDrawer(final String sPtrPort, final String sFont) {
		sPrinterPort = sPtrPort;
		sPrinterFont = sFont;
	}
        
        @Override
	public void run()
	{
	    if (null == sPrinterPort)
	    	return;
	    
		try (PrintReceipt r = new PrintReceipt (sPrinterPort, sPrinterFont))
	    {
	    	r.OpenCashDrawer();
	    }
		catch (IOException ignored)
		{
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}
}
