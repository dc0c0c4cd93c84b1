/*
 * Static helpers used across the package: rounding a double to two decimal places, naming a
 * java.sql.Types code, rendering a Throwable's stack trace as text, and printing a status line to
 * standard output. The methods share no state and can be called in any order.
 */
package jpos.basscom;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Types;

/**
 *
 * This class contains methods and arrays  generically referenced
 * in functions and programs throughout the applications.
 */

public class AXGen
{
    /**
     * Default constructor for AXGen.
     */
    public AXGen()
    {
	super();
    }
    
    //functions
    
    /**
     * Rounds a double to two decimal places, rounding negative values
     * by their magnitude.
     *
     * @param pDblNum Double
     * @return double
     */
    public static double decRound(double pDblNum)
    {
        // Negative values are rounded by magnitude and then negated, because Math.round rounds
        // halves upward. So -0.125 becomes 12.5, rounds to 13, and gives -0.13. Rounding directly
        // would give Math.round(-12.5) = -12, which is -0.12.
        if (pDblNum < 0)
        {
            return (0 - Math.round(pDblNum * -100) / 100.0);
        }
        else
        {
            // For example, 0.125 becomes 12.5, rounds to 13, and gives 0.13. Dividing by 100.0
            // rather than 100 keeps the long from Math.round in floating-point division, so the
            // cents are not truncated.
            return (Math.round(pDblNum * 100) / 100.0);
        }
    }
    
    /**
     * Return sqlType as a description.
     *
     * @param type int
     * @return String
     */
    public static String sqlTypeToDesc(int type)
    {
        // Any code without a case below, including Types constants not listed, falls through and
        // returns this default.
        String desc = "Type unknown";
        switch (type)
        {
            case Types.BIT : desc = "Type BIT";
                break;
            case Types.TINYINT : desc = "Type TINYINT";
                break;
            case Types.SMALLINT : desc = "Type SMALLINT";
                break;
            case Types.INTEGER : desc = "Type INTEGER";
                break;
            case Types.BIGINT : desc = "Type BIGINT";
                break;
            case Types.FLOAT : desc = "Type FLOAT";
                break;
            case Types.REAL : desc = "Type REAL";
                break;
            case Types.DOUBLE : desc = "Type DOUBLE";
                break;
            case Types.NUMERIC : desc = "Type NUMERIC";
                break;
            case Types.DECIMAL : desc = "Type DECIMAL";
                break;
            case Types.CHAR : desc = "Type CHAR";
                break;
            case Types.VARCHAR : desc = "Type VARCHAR";
                break;
            case Types.LONGVARCHAR : desc = "Type LONGVARCHAR";
                break;
            case Types.DATE : desc = "Type DATE";
                break;
            case Types.TIME : desc = "Type TIME";
                break;
            case Types.TIMESTAMP : desc = "Type TIMESTAMP";
                break;
            case Types.BINARY : desc = "Type BINARY";
                break;
            case Types.VARBINARY : desc = "Type VARBINARY";
                break;
            case Types.LONGVARBINARY : desc = "Type LONGVARBINARY";
                break;
            case Types.NULL : desc = "Type NULL";
                break;
            case Types.OTHER : desc = "Type OTHER";
                break;
            case Types.JAVA_OBJECT : desc = "Type JAVA_OBJECT";
                break;
            case Types.DISTINCT : desc = "Type DISTINCT";
                break;
            case Types.STRUCT : desc = "Type STRUCT";
                break;
            case Types.ARRAY : desc = "Type ARRAY";
                break;
            case Types.BLOB : desc = "Type BLOB";
                break;
            case Types.CLOB : desc = "Type CLOB";
                break;
            case Types.REF : desc = "Type REF";
                break;
        }
        return (desc);
    }

    /**
     * Return stacktrace of the Throwable
     *
     * @param e Throwable
     * @return String
     */
     public static String getStackTrace(Throwable e)
     {
        // The trace is printed into an in-memory buffer instead of standard error, so callers can
        // place it in exception messages.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream s = new PrintStream(out);
        e.printStackTrace(s);
        // Closing the PrintStream flushes any buffered output into the byte stream before it is
        // read.
        s.close();
        // The bytes are decoded with the platform default charset.
        return (out.toString());
    }

    /**
     * Log screen message.
     *
     * @param s String
     */
    public static void logStatus(String s)
    {
        System.out.println(s);
    }
    
}
