package jpos.basscom;

import java.sql.Date;

/**
 *
 * DateBuffer is a class for passing long date which are usually database date
 * as an object so it can be passed by reference.
 * The reason a a class was written for this was because the BeanShell script interface
 * did not handle calling methods of StringBuffer properly.  It is generally used
 * in conjunction with SqlSel/SqlExe/SqlCon and would normally be connected to a select
 * column to retrieve data.
 *
 */

public class DateBuffer implements Comparable<DateBuffer>
{
    //Constants and arrays
    long lValue;
    /**
     * Long.MIN_VALUE marks SQL NULL, so that instant cannot be stored as a real date.
     */
    public final static long NULL_VALUE = Long.MIN_VALUE;

    //Constructors
    /**
     * Default constructor for DateBuffer.
     */
    public DateBuffer()
    {
        super();
        lValue = NULL_VALUE;
    }

    /**
     * Constructor for DateBuffer where value is set.
     *
     * @param l long
     */
    public DateBuffer(long l)
    {
        super();
        lValue = l;
    }

    /**
     * Constructor for DateBuffer where value is of type Date.
     *
     * @param d Date
     */
    public DateBuffer(Date d)
    {
        super();
        // Unlike setValue(Date), a null argument is not mapped to NULL_VALUE here, so d must be
        // non-null.
        lValue = d.getTime();
    }

    /**
     * Constructor for DateBuffer where value is based from the another DateBuffer.
     *
     * @param db DateBuffer
     */
    public DateBuffer(DateBuffer db)
    {
        super();
        // db must be non-null here, unlike setValue(DateBuffer).
        lValue = db.getTime();
    }

    //Functions

    /**
     * Method Name: setValue
     * Set value to NULL.
     */
    public void setValue()
    {
        lValue = NULL_VALUE;
    }

    /**
     * Method Name: setValue
     * Set value to a long.
     * @param l long
     */
    public void setValue(long l)
    {
        lValue = l;
    }

    /**
     * Method Name: setValue
     * Set value to a Date.
     *
     * @param d Date
     */
    public void setValue(Date d)
    {
        lValue = d == null ? NULL_VALUE : d.getTime();
    }

    /**
     * Method Name: setValue
     * Set value based on the passed DateBuffer.
     *
     * @param db DateBuffer
     */
    public void setValue(DateBuffer db)
    {
        lValue = db == null ? NULL_VALUE : db.getTime();
    }

    /**
     * Method Name: getTime
     * Get value as long.
     */
    public long getTime()
    {
        return lValue;
    }

    /**
     * Method Name: getDate
     * Get value as date.
     * @return Date
     */
    public Date getDate()
    {
        // A null buffer yields a Date built from Long.MIN_VALUE rather than null, so check isNull
        // first.
        return new Date(lValue);
    }

    /**
     * Method Name: isNull
     * Is this class set to NULL_VALUE?
     * @return boolean
     */
    public boolean isNull()
    {
        return lValue == NULL_VALUE;
    }

    /**
     * Method Name: isNotNull
     * Is this class not set to NULL_VALUE?
     * @return boolean
     */
    public boolean isNotNull()
    {
        return lValue != NULL_VALUE;
    }

    /**
     * Method Name: toString
     * Return the Date as a string. If value
     * is NULL_VALUE return an empty string.
     * @return String
     */
    public String toString()
    {
        if (lValue == NULL_VALUE)
            return("");
        // java.sql.Date prints as yyyy-mm-dd in the default time zone and drops the time of day.
        return (new Date(lValue).toString());
    }

    /**
     * Method Name: hashCode
     * Return a hashCode derived from the value.
     * @return int
     */
    public int hashCode()
    {
        // Equal values give equal hashes. Example: 4294967296 % 2147483647 is 2. Negative values
        // give negative hashes.
        return (int)(lValue % ((long)Integer.MAX_VALUE));
    }

    /**
     * Method Name: equals
     * Is passed DateBuffer equal to this object.
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return (false);
        // o must be a DateBuffer, otherwise the cast fails.
        return (lValue == ((DateBuffer)o).lValue);
    }

    /**
    * Method Name: compareTo
    * Does this object compared to the passed DateBuffer object.
    * @param o DateBuffer
    * @return int
    */
    public int compareTo(DateBuffer o)
    {
        // o must be non-null. Because NULL_VALUE is Long.MIN_VALUE, null buffers sort before every
        // date.
        if (lValue < o.lValue)
            return (-1);
        if (lValue > o.lValue)
            return (1);
        return (0);
    }
}
