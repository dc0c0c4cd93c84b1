/*
 * Handles a store's link to head office. On construction it reads store settings from STOREPARAMS,
 * sets the comms timeout as the JVM's default HTTP read and connect timeouts, finds the store's
 * active warehouse and loads a list of head-office URLs. getMeURL picks a random URL whose error
 * count in ho_urlStatus is zero, and markURLBad raises the count of the current pick. URLs whose
 * count passes a threshold are probed through testConnect, and headOfficeURL is the fallback when
 * none is usable. postToServlet checks the line status in STOREPARAMS and hands the request to the
 * search provider, keeping one cookie per head office and system; testConnect shares the
 * g-prefixed fields with a worker thread that sends the request while the caller waits with a
 * time-out.
 */
package jpos.basscom.components;

import java.awt.TextArea;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import jpos.basscom.cache.CookieMan;
import jpos.basscom.cache.IISSearchProvider;
import jpos.basscom.utils.Utils;
import jpos.basscom.utils.guts;

public class ToServ
{

	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	/**
	 * Cookies returned by the search provider, keyed by headOfficeURL followed by ho_system.
	 */
	private Hashtable<String,String> cookieHash = new Hashtable<String,String>();


	private URL gServletURL;
	private HttpURLConnection gConnection;
	private String gArgString;
	private StringBuffer gOutBuffer = new StringBuffer("");
	private StringBuffer gReturnBuffer = new StringBuffer("");
	private boolean gbArgs;
	/**
	 * Written by both the caller and the worker thread; testConnect returns its final value.
	 */
	private int gStatus;
	/**
	 * Seconds that URLClass waits for the worker; zero waits with no limit.
	 */
	private int timeout;

	private String headOfficeURL = " ";

	/**
	 * Two spaces mean the warehouse column name has not been looked up; loadUrls appends the name
	 * it finds or cuts the buffer to one space when there is none.
	 */
	private StringBuffer sWhseWebRef = new StringBuffer("");
	private StringBuffer sWhseWebRcidx = new StringBuffer("");
	private StringBuffer[] ho_url = new StringBuffer[20]; // 20 max
	private int[] ho_urlStatus = new int[20]; // 0 = online & available  1+ = no use
	private int maxURL;
	/**
	 * Index of the URL last returned by getMeURL, -1 when headOfficeURL was returned, -2 when
	 * nothing has been picked since loadUrls.
	 */
	private int curURL;

	/**
	 * When true, getMeURL keeps returning the last pick instead of choosing again.
	 */
	private boolean bSameUrlForSearch;

	private String ho_system = null;
	private String storeno = "121";
	private String widx = "";

	private CookieMan fookthecook = new CookieMan();

	private Random randyGen;

	private TextArea aTextArea = null;
	private boolean bTesting = false;

    private IISSearchProvider searchProvider;

	public ToServ(Connection con)
	{
		Statement stmt = null;

		randyGen = new Random();

		// load up store name
		try
		{
			stmt = con.createStatement();

			ResultSet rs = null;
			try
			{
				rs = stmt.executeQuery("SELECT S.STORENO, S.HEADOFFICEIPSEC, S.HOSYSTEM, S.IMPORTPATH, coalesce(S.COMMS_TIMEOUT,0), COALESCE(S.LOOKUP_TIMEOUT,0) FROM STOREPARAMS S ");
				if(rs.next())
				{
					storeno = rs.getString(1);
					headOfficeURL = rs.getString(2);
					ho_system = rs.getString(3);
					String commsTimeout = rs.getString(5);
					// A missing or zero timeout becomes 10000 milliseconds, the unit these JDK
					// properties use.
					if (commsTimeout == null || commsTimeout.trim().equals("0"))
					{
						commsTimeout = "10000";
					}
					System.setProperty("sun.net.client.defaultReadTimeout", commsTimeout);
					System.setProperty("sun.net.client.defaultConnectTimeout", commsTimeout);
					
					Statement stmt2 = null;
					try
					{
						stmt2 = con.createStatement();
						
						ResultSet rs2 = null;
						try
						{
							// widx becomes "-1" when no active warehouse row matches the store,
							// which stops loadUrls from looking up the web group.
							rs2 = stmt2.executeQuery("SELECT W.WIDX FROM WHSE W, REFCODE R WHERE R.\"ACTIVE\" = 1 AND R.RGIDX = 7 AND W.WIDX = R.RCIDX AND W.STORENO = '" + storeno + "'");
							if(rs2.next())
							{
								widx = rs2.getString(1);
							}
							else
							{
								widx = "-1";
							}
						}
						finally
						{
							Utils.closeResultSet(rs2);
						}
					}
					finally
					{
						Utils.closeStatement(stmt2);
					}
				}
			}
			finally
			{
				Utils.closeResultSet(rs);
			}

			// reset clears out any current setting, just to make sure someone leaving it open wont cause a problem
			sWhseWebRef.setLength(0);
			sWhseWebRef.append("  ");

			loadUrls(con);

		}
		catch(Exception e)
		{
			Utils.logError(e);
		}
		finally
		{
			Utils.closeStatement(stmt);
		}
	}

	public void setSearchProvider(IISSearchProvider provider)
    {
        this.searchProvider = provider;
    }

	public void setSearchurl(boolean bpSet)
	{
		bSameUrlForSearch = bpSet;
	}

	// sets up text area for debugging and shut down messages
	public void setTextArea(TextArea pTextArea)
	{
		aTextArea = pTextArea;
	}

	/**
	 * Three lookups run in turn, each only if the one before produced something: the column name,
	 * the web group id read from that column of the store's warehouse row, then the group's URLs.
	 * A second call skips the first lookup, since sWhseWebRef is then longer than two characters,
	 * and refills the list from the start.
	 */
	public void loadUrls(Connection con)
	{
		// reset so that getMeURL picks a URL afresh
		bSameUrlForSearch = false;
		try
		{
			maxURL = 0;
			// maxURL goes back to 0 so the list refills from index 0, and curURL -2 marks that
			// nothing is picked yet.
			curURL = -2;

			// find the warehouse column holding the web group, read the group id,
			// then load the group's active URLs in sequence order into ho_url
			if(sWhseWebRef.length() == 2 && !widx.equals("-1"))
			{
			    Statement stmt = null;
			    try
			    {
			        ResultSet rs = null;
			        
			        stmt = con.createStatement();
			        try
			        {
			            rs = stmt.executeQuery("select 'ref' || RG_ORD FROM REFTBL WHERE TBLIDX = 18 AND RGIDX = 415");
			            if(! rs.next())
			            {
			                sWhseWebRef.setLength(0);
			                sWhseWebRef.append(" ");
			            }
			            else
			            {
			                // If RG_ORD were 3 this leaves "  ref3", longer than three characters,
			                // so the next step selects that column.
			                sWhseWebRef.append(rs.getString(1));
			            }
			        }
			        finally
			        {
			            Utils.closeResultSet(rs);
			        }
			    }
			    finally
			    {
			        Utils.closeStatement(stmt);
			    }
			}

			if(sWhseWebRef.length() > 3)
			{
				Statement stmt = null;
				
				try
				{
				    ResultSet rs = null;
				    
				    stmt = con.createStatement();
				    try
				    {
				        rs = stmt.executeQuery("SELECT " + sWhseWebRef.toString() + " FROM WHSE WHERE WIDX = " + widx);
				        if(rs.next())
				        {
				            sWhseWebRcidx.setLength(0);
				            sWhseWebRcidx.append(rs.getString(1));
				            // A NULL web group empties the buffer so the URL query is skipped;
				            // when no warehouse row is found the earlier value is kept.
				            if(rs.wasNull()) sWhseWebRcidx.setLength(0);
				        }
				    }
				    finally
				    {
				        Utils.closeResultSet(rs);
				    }
				}
				finally
				{
				    Utils.closeStatement(stmt);
				}
			}

			if(sWhseWebRcidx.length() > 0)
			{
			    Statement stmt = null;
			    
			    try
			    {
			        ResultSet rs = null;

			        stmt = con.createStatement();
			        try
			        {
						rs = stmt.executeQuery(
								new StringBuilder()
                                .append("SELECT R.\"EXTEND\" FROM RETWEBGRP G, REFCODE R")
                                .append(" WHERE G.WEBGRPIDX = ").append(sWhseWebRcidx.toString())
                                .append(" AND G.STATUS = 1")
                                .append(" AND R.RCIDX = G.WEBIDX AND ")
                                .append("R.\"ACTIVE\" = 1 AND R.\"EXTEND\" IS NOT NULL ")
                                .append("ORDER BY G.SEQ")
                                .toString());

			            // at most 19 URLs are loaded
			            while(rs.next() & maxURL < 19)
			            {
			                if(ho_url[maxURL] == null)
			                {
			                    ho_url[maxURL] = new StringBuffer("");
			                }
			                // StringBuffers from an earlier load are reused, and each loaded URL
			                // starts with a zero error count.
			                ho_url[maxURL].setLength(0);
			                ho_url[maxURL].append(rs.getString(1));
			                ho_urlStatus[maxURL] = 0;
			                maxURL++;
			            }
			        }
			        finally
			        {
			            Utils.closeResultSet(rs);
			        }
			    }
			    finally
			    {
			        Utils.closeStatement(stmt);
			    }
			}
		}
		catch(Exception e)
		{
			Utils.logError(e);
		}
	}


	/**
	 * Forwards to the seven-argument form with secure set to false.
	 */
	public int postToServlet(String action, String sdata, String servlet, Connection con, StringBuffer sReturn, boolean retry, boolean bArgs)
	{
		return(postToServlet(action,sdata,con,sReturn,retry,bArgs,false));
	}

	public String getMeURL(boolean retry)
	{
		
		// With the same-URL flag on, an earlier pick of -1 returns headOfficeURL and an index of
		// zero or more returns that URL, without checking its count.
		if(bSameUrlForSearch && curURL > -2)
		{
			if(curURL > -1)
			{
				logMessage("SAME " + curURL + "  " + ho_url[curURL].toString());
				return(ho_url[curURL].toString());
			}
			else
			{
				return(headOfficeURL);
			}
		}
		
		int nURL;
		int nInvalidURL = 0;
		int nErrorCheck;
		// A bad URL is probed once its count exceeds 15, whether or not retry is set.
		if(retry)
		{
			nErrorCheck = 15;
		}
		else
		{
			nErrorCheck = 15;
		}

		// check status of all known URLs, retesting those that failed too often
		// 0 is good, 1+ is bad
		for(nURL=0; nURL < maxURL; nURL++)
		{
			// A count of zero is good; a count over the threshold triggers a probe that sets it to
			// 0 on success or 1 on failure, and every URL still bad afterwards adds to
			// nInvalidURL.
			if(ho_urlStatus[nURL] > 0)
			{
				if(ho_urlStatus[nURL] > nErrorCheck)
				{
					if(testConnect(ho_url[nURL].toString()) == 1)
					{
						ho_urlStatus[nURL] = 0;
					}
					else
					{
						ho_urlStatus[nURL] = 1;
						nInvalidURL++;
					}
				}
				else
				{
					nInvalidURL++;
				}
			}
		}
		// pick a random good url for use
		nURL = -1;

		// Loops only while some URL is good. Each random hit on a bad URL either probes it or
		// raises its count by one, so a URL at 1 reaches 16 after fifteen rejected hits and is
		// probed on a later hit.
		while(nURL == -1 && nInvalidURL < maxURL)
		{
			nURL = randyGen.nextInt(maxURL);

			if(ho_urlStatus[nURL] > 0)
			{
				if(ho_urlStatus[nURL] > nErrorCheck)
				{
					if(testConnect(ho_url[nURL].toString()) == 1)
					{
						ho_urlStatus[nURL] = 0;
					}
					else
					{
						ho_urlStatus[nURL] = 1;
						nURL = -1;
					}
				}
				else
				{
					ho_urlStatus[nURL] = ho_urlStatus[nURL] + 1;
					nURL = -1;
				}
			}
		}

		// With no URLs loaded maxURL is 0, so the loop never runs and headOfficeURL is returned
		// with curURL -1.
		if(nInvalidURL < maxURL && nURL != -1)
		{
			curURL = nURL;
			logMessage(nURL + "  " + ho_url[nURL].toString());
			return(ho_url[nURL].toString());
		}
		else
		{
			// No sites open, use HO root
			curURL = -1;
			logMessage("-1  " + headOfficeURL);
			return(headOfficeURL);
		}
	}

	public void markURLBad()
	{
		// Only a listed URL gets a count; a headOfficeURL pick is not tracked.
		if(curURL > -1)
		{
			ho_urlStatus[curURL] = ho_urlStatus[curURL] + 1;
		}
	}

	public int testConnect(String spURL)
	{
		logMessage("TESTING CONNECTION TESTING CONNECTION TESTING CONNECTION TESTING CONNECTION ");
		logMessage(spURL + " test connect");
		try
		{
			// initialize various class parameters
			gServletURL = new URL(spURL + "servlet/hopos.ServToApp");

			gOutBuffer = new StringBuffer();
			// The request is three fields, each padded by guts.rpad to width 10, then testconnect;
			// it is sent as a serialized object unless gbArgs is true.
			gOutBuffer.append(guts.rpad("5"," ",10) + guts.rpad(storeno," ",10) + guts.rpad(ho_system," ",10) + "testconnect");
			// Gives the worker up to 8 seconds.
			timeout = 8;
			URLClass clsURL = new URLClass();
			clsURL.tryTimeout();
		}
		catch(MalformedURLException e)
		{
			gStatus = ToServ.OFFLINE;
			Utils.logError(e);
		}

		logMessage("  CONNECTION STATUS " + gStatus + "  CONNECTION STATUS " + gStatus + "  CONNECTION STATUS " + gStatus );
		return gStatus;
	}
	
	public int postToServlet(String action,String sdata,Connection con,StringBuffer sReturn,boolean retry,boolean bArgs,boolean secure)
	{
		gStatus = getStatus(con);
        // Offline without retry returns OFFLINE at once; with retry the request goes ahead even
        // when the line is offline.
        if(gStatus == ToServ.OFFLINE &  retry == false) 
        {
        	return ToServ.OFFLINE;
        }

        StringBuffer sCookie = new StringBuffer();
        
        try
        {
        	// Any stored cookie for this head office and system is passed in, and a non-empty
        	// sCookie left afterwards replaces the stored one.
        	String cookie = cookieHash.get(headOfficeURL + ho_system);
        	if(cookie != null && !cookie.equals(""))
        	{
        		sCookie.append(cookie);
        	}
        }
        catch(Exception quietly)
        {
        	
        }
        
        // setSearchProvider must have been called before this, since searchProvider is used here
        // directly.
        int result = searchProvider.search(action, sdata, sReturn, sCookie);
        
        if(sCookie.length() > 0)
        {
        	cookieHash.put(headOfficeURL + ho_system, sCookie.toString());
        }
        
        return(result);
	}
	
	public int getStatus(Connection con)
	{
		// A missing row, a NULL value or a query error all count as "0", so only some other stored
		// value yields ONLINE.
		String line_status = "0";
		
        Statement stmt = null;
        try
            {
                stmt = con.createStatement();
               
                ResultSet rs = null;
                try
                {
                    rs = stmt.executeQuery("SELECT LINE_STATUS FROM STOREPARAMS ");
                    if(rs.next())
                    {
                        line_status = rs.getString(1);     
                        if(line_status == null) 
                        {
                        	line_status = "0";
                        }
                    }
                    else
                    {
                    	line_status = "0";
                    }
                }
                finally
                {
                    Utils.closeResultSet(rs);
                }
            }
            catch(Exception e)
            {
                Utils.logError(e);
                line_status = "0";
            }
            finally
            {
                Utils.closeStatement(stmt);
            }

        if(line_status.equals("0"))
        {
        	return ToServ.OFFLINE;
        }
        else
        {
        	return ToServ.ONLINE;
        }
		
	}
	
	public void setStatusOff(Connection con, int pstatus)
	{
		// The current URL is marked bad on every call; LINE_STATUS is written back as 0 only when
		// pstatus is ONLINE.
		markURLBad();
		if(pstatus == ToServ.ONLINE)
		{
		Statement stmt = null;
        try
            {
                stmt = con.createStatement();
                stmt.executeUpdate("UPDATE STOREPARAMS SET LINE_STATUS = 0");
            }
            catch(Exception e)
            {
                Utils.logError(e);
                
            }
            finally
            {
                Utils.closeStatement(stmt);
            }
		}
	}

	public void showit(String show)
	{
		System.out.println(show);
	}

	public void logMessage(String message)
	{
		// Messages are shown only when bTesting is true and a text area has been set.
		if(bTesting && aTextArea != null)
		{
			aTextArea.append(message + '\n');
		}
	}


	/**
	 * Waits for URLConnectionThread to signal on objLock; foundInfo tells a successful reply from
	 * a failure.
	 */
	class URLClass
	{
		String objLock = "LockTimeOut";
		boolean foundInfo = false;

		URLClass(){}
		URLClass(Object LockObject){}

	    public void tryTimeout()
		{
				URLConnectionThread newThread = new URLConnectionThread(this);
				newThread.start();

				synchronized (objLock)
				{
					try
					{
						// Zero waits until signalled; otherwise the seconds are turned into
						// milliseconds for wait.
						if (timeout == 0)
						{
							objLock.wait();
						}
						else
						{
							objLock.wait(timeout * 1000);
						}
					}
					catch (Exception ex)
					{
						Utils.logError(ex);
					}
				}

				// A wait that ends without foundInfo, by time-out or by a failure signal, counts
				// as offline and interrupts the worker.
				if (!foundInfo)
				{
					gStatus = ToServ.OFFLINE;
					newThread.interrupt();
				}
				else
				{
					gStatus = ToServ.ONLINE;
				}
		
	    }

    }


    class URLConnectionThread extends Thread
	{
		private URLClass parent = null;
		
		public URLConnectionThread(URLClass parent)
		{
			super();
			this.parent = parent;
			setName("URLConnection");
		}
		
		public void run()
		{
			try 
			{
				// Cookies kept by fookthecook are added before the request and updated from the
				// response afterwards.
				gConnection = (HttpURLConnection) gServletURL.openConnection();
				fookthecook.putCookie(gServletURL, gConnection);
				gConnection.setUseCaches(false);
				gConnection.setDefaultUseCaches(false);
				gConnection.setDoInput(true);
				gConnection.setDoOutput(true);
				gConnection.setAllowUserInteraction(false);

				// Specify the content type.
				if (gbArgs)
					gConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				else
					gConnection.setRequestProperty("Content-Type", "application/octet-stream");

				// Send the data to the server.
				if (gbArgs) {
					DataOutputStream out = new DataOutputStream(gConnection.getOutputStream());
					out.writeBytes(gArgString);
					out.flush();
					out.close();
				}
				else
				{
					ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(gConnection.getOutputStream()));
					out.writeObject(gOutBuffer);
					out.flush();
					out.close();
				}

				// Get a StringBuffer back from the Servlet that was posted to.
				// gReturnBuffer is reused so it has to be cleared out
				gReturnBuffer.setLength(0);
				// The reply must be a serialized StringBuffer, and its text replaces the contents
				// of gReturnBuffer.
				ObjectInputStream inputFromServlet = new ObjectInputStream(gConnection.getInputStream());
				StringBuffer sTemp = (StringBuffer)inputFromServlet.readObject();
				inputFromServlet.close();
				gReturnBuffer.append(sTemp.toString());

				fookthecook.saveCookie(gServletURL, gConnection);

				// foundInfo is set under the lock before notify, so tryTimeout sees it when it
				// wakes.
				synchronized (parent.objLock) 
				{
						parent.foundInfo = true;
						parent.objLock.notify();
				}
			}
			catch (IOException e)
			{
				// Each failure path signals without setting foundInfo, so the waiting caller wakes
				// at once instead of at the time-out and reports OFFLINE.
				gStatus = ToServ.OFFLINE;
				synchronized (parent.objLock)
				{
					parent.objLock.notify();
				}
			}
			catch (ClassNotFoundException e)
			{
				Utils.logError(e);
				gStatus = ToServ.OFFLINE;
				synchronized (parent.objLock)
				{
					parent.objLock.notify();
				}
			}
			catch (Exception e)
			{
				Utils.logError(e);
				gStatus = ToServ.OFFLINE;
				synchronized (parent.objLock)
				{
					parent.objLock.notify();
				}
			}

		}
	}

	/**
	 * Builds a form body from every property, URL-encoded in UTF-8 as name=value pairs joined by
	 * &, e.g. name "a b" with value "1" becomes a+b=1; null args give an empty string, and pair
	 * order follows the property enumeration.
	 */
	public String toEncodedString (Properties args)
	{
		StringBuffer sb = new StringBuffer();

		if (args != null)
		{
			String sep = "";
			Enumeration<?> names = args.propertyNames();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				try {
				sb.append(sep + URLEncoder.encode(name, "UTF-8") + "=" +
						URLEncoder.encode(args.getProperty(name), "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					Utils.logError(e);}
				sep = "&";
			}
		}
		return sb.toString();
	}

}
