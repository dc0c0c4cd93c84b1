/*
 * Deletes files older than a given number of days from label folders, at most once per folder per
 * calendar day. Callers share one lazily created instance, and a static table keyed by lower-cased
 * folder name records when each folder was last purged.
 */
package jpos.custorder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import jpos.ErrorHandler;
import jpos.PosUtils;

public class ShippingLabelFilePurge
{
	private static ShippingLabelFilePurge instance = null;
	private static Hashtable<String, Date> lastCalls = new Hashtable<String, Date>();
	
	public static ShippingLabelFilePurge getDefault()
	{
		if (instance == null)
			instance = new ShippingLabelFilePurge();
		
		return instance;
	}
	
	/**
	 * The cutoff is now minus daysToKeep days; with 180, a file last modified 181 days ago is
	 * deleted. Subfolders are neither deleted nor entered, and a file that fails to delete is
	 * logged and skipped. A folder that cannot be listed ends in the catch below.
	 */
	public void purgeFolder(String folderName, int daysToKeep)
	{
		if (alreadyCalledToday(folderName))
		{
			return;
		}
		
		try
		{
			Calendar c = Calendar.getInstance();
			
			c.setTime(new Date()); 
			c.add(Calendar.DATE, -daysToKeep);
			Date purgeDate = c.getTime();
			
			File folder = new File(folderName);
			File[] listOfFiles = folder.listFiles(); 
			
			for (int i = 0; i < listOfFiles.length; i++) 
			{
				if (listOfFiles[i].isFile()) 
				{
					c.setTimeInMillis(listOfFiles[i].lastModified());
					
					if (c.getTime().before(purgeDate))
					{
						if (!listOfFiles[i].delete())
						{
							ErrorHandler.frErrors.logToFileOnly(String.format("Failed to purge file: ShippingLabelFilePurge.purgeFolder(folderName = %s, daysToKeep = %s)", folderName, daysToKeep));
						}
					}
	
				}
			}		
		}
		catch (Exception e)
		{
			PosUtils.logError(String.format("Failed to purge file: ShippingLabelFilePurge.purgeFolder(folderName = %s, daysToKeep = %s)", folderName, daysToKeep));
			PosUtils.logError(e);
		}
		
	}
	
	/**
	 * Records the call before any purge runs, so a purge that fails is not retried until the next
	 * day. Days are compared by year and day of year: a call at 23:50 followed by one at 00:10
	 * counts as a new day.
	 */
	private boolean alreadyCalledToday(String folderName)
	{
		folderName = folderName.toLowerCase();
		if (!lastCalls.containsKey(folderName))
		{
			lastCalls.put(folderName, new Date());
			
			return false;
		}
		else
		{
			Date lastCall = lastCalls.get(folderName);
			Calendar last = Calendar.getInstance();
			last.setTime(lastCall);
			Calendar now = Calendar.getInstance();
	
			if (last.get(Calendar.YEAR) == now.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			{
				return true;
			}
			
			lastCalls.put(folderName, new Date());
			return false;
		}	
	}
	
}
