/*
 * Keeps one session cookie per servlet host and path. saveCookie stores it from a response, and
 * putCookie sends it back as the Cookie header on later connections to the same place.
 */
package jpos.basscom.cache;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

 public class CookieMan implements Serializable
 {
  
  private Hashtable<String,String> cookieHash = new Hashtable<>();  
  
  public void saveCookie(URL servletURL,HttpURLConnection servletConn)
  {
   try{  
     String URLpath = servletURL.getHost() + servletURL.getPath();
     String cookie = servletConn.getHeaderField("Set-Cookie");
     int index ;
     if ( cookie != null && !(cookie.equals("")) )
     {
      // Only the part before the first semicolon is kept, so "ID=42; Path=/" is stored as "ID=42".
      if ( (index=cookie.indexOf(";")) >= 0 )
        cookie = cookie.substring(0,index);
      cookieHash.put(URLpath,cookie);
     }
   }catch(Exception e) { }
  }
  
  public void putCookie(URL servletURL,HttpURLConnection servletConn)
  {
   try{
    String cookie = cookieHash.get(servletURL.getHost() + servletURL.getPath());
    if ( cookie != null && !(cookie.equals("")) )
     servletConn.setRequestProperty("Cookie",cookie);
   }catch(Exception e) { }

  }
 }
