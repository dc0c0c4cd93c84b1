/*
 * Static helpers that turn byte arrays and strings into strings, numbers and booleans, returning a
 * fallback value instead of passing a parse failure on.
 */
package jpos.basscom.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Utility Class to convert variable type
 *
 */
public class TypConv {
	/**
	 * Method toString.
	 * @param byteArr
	 * 			  byteArr
	 * @return String
	 */
	public static String toString(byte[] byteArr)
	{   
	  // A null array gives an empty string; otherwise ByteArrayOutputStream.toString() decodes the
	  // bytes with the platform default charset.
	  if (byteArr == null)
		return "";

	  StringBuffer readBuffer = new StringBuffer();

	  try
	  {	
		ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream(4096);
	    byteArrOutStream.write(byteArr,0,byteArr.length);
	    readBuffer.append(byteArrOutStream.toString());
	    byteArrOutStream.close();
	    byteArr=null;
	  }
	  catch(IOException e)
	  {
	    return null;
	  }

	  return readBuffer.toString();
	}
	
    /**
     * 
     * @param sInt
     * @return int
     */
    public static int toInt (String sInt)
    {
    	try
        {
    		// Returns 0 for null, non-numeric or out-of-range input, e.g. "3000000000", or " 5"
    		// with its leading space.
    		return Integer.valueOf(sInt).intValue();
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * 
     * @param sLong
     * @return long
     */
    public static long toLong (String sLong)
    {
    	try
        {
    		// Same fallback as toInt, over the long range.
    		return Long.valueOf(sLong).longValue();
        }
        catch (NumberFormatException e)
        {
            return (long)0;
        }
    }
    
    /**
     * 
     * @param sDouble
     * @return double
     */
    public static double toDouble (String sDouble)
    {
    	try
        {
    		return Double.valueOf(sDouble).doubleValue();
        }
        catch (NumberFormatException e)
        {
            return 0.0;
        }
    }
    
    /**
     * 
     * @param sBoolean
     * @return boolean
     */
    public static boolean toBoolean (String sBoolean)
    {
    	if (sBoolean == null) return false;
        
    	// The comparison is case-sensitive, so only null, "0" and "false" give false, while
    	// "FALSE", "no" and the empty string give true.
    	if (sBoolean.equals("0") || sBoolean.equals("false") )
            return false;
        else
            return true;
    }

    
}
