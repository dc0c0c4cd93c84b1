package jpos.basscom;

/**
 *
 * A DB helper class responsible for storing NULL values and greater value
 * than can be stored in an integer.
 * LongBuffer is a class for passing long values as an object so it can be passed
 * by reference.  The reason a class was written for this was because the BeanShell
 * script interface did not handle calling methods of StringBuffer properly.  It is
 * generally used in conjunction with SqlSel/SqlExe/SqlCon and would normally be
 * connected to a select column to retrieve data.
 */
public class LongBuffer implements Comparable<LongBuffer>
{
    //Constants and arrays
    long lValue;
    /**
     * Long.MIN_VALUE marks SQL NULL. SqlSel also stores date and time columns here as epoch
     * milliseconds.
     */
    public final static long NULL_VALUE = Long.MIN_VALUE;

    //Constructors
    /**
     * Construct default LongBuffer.
     */
    public LongBuffer()
    {
        super();
        lValue = NULL_VALUE;
    }

    /**
     * Constructor for LongBuffer with internal value set.
     *
     * @param l long
     */
    public LongBuffer(long l)
    {
        super();
        lValue = l;
    }

    /**
     * Constructor for LongBuffer by making value the same as the passed LongBuffer value.
     *
     * @param lb LongBuffer
     */
    public LongBuffer(LongBuffer lb)
    {
        super();
        lValue = lb.longValue();
    }

    //Functions

    /**
     * Method Name: setValue
     * Assign internal value to NULL_VALUE.
     */
    public void setValue()
    {
        lValue = NULL_VALUE;
    }

    /**
     * Method Name: setValue
     * Set internal value to passed l (long).
     *
     * @param l long
     */
     public void setValue(long l)
    {
        lValue = l;
    }

    /**
     * Method Name: setValue
     * Set internal value with the passed LongBuffer.
     *
     * @param lb LongBuffer
     */
    public void setValue(LongBuffer lb)
    {
        lValue = lb.longValue();
    }

    /**
     * Method Name: longValue
     * Returns the internal value as a long
     * @return long
     */
    public long longValue()
    {
        return lValue;
    }

    /**
     * Method Name: isNull
     * Is the internal value is set to NULL_VALUE return true.
     * @return boolean
     */
    public boolean isNull()
    {
        return lValue == NULL_VALUE;
    }

    /**
     * Method Name: isNotNull
     * Is the internal value is NOT set to NULL_VALUE return true otherwise
     * return false.
     * @return boolean
     */
    public boolean isNotNull()
    {
        return lValue != NULL_VALUE;
    }

    /**
     * Method Name: tolongArray
     * Turn Array of LongBuffers to a long array.
     *
     * @param lbs LongBuffer[]
     * @return long[]
     */
    public static long[] tolongArray(LongBuffer[] lbs)
    {
        // Null buffers come through as Long.MIN_VALUE, not as a separate marker. lbs and every
        // element must be non-null.
        long[] la = new long[lbs.length];
        for (int i = 0; i < lbs.length; i++)
        {
            la[i] = lbs[i].longValue();
        }
        return (la);
    }

    /**
     * Method Name: toLongArray
     * Turn Array of LongBuffers to a long array of Longs.
     *
     * @param lbs LongBuffer[]
     * @return Long[]
     */
    public static Long[] toLongArray(LongBuffer[] lbs)
    {
        // Same as tolongArray but boxed. A null buffer still yields Long.MIN_VALUE rather than a
        // null element.
        Long[] la = new Long[lbs.length];
        for (int i = 0; i < lbs.length; i++)
        {
            la[i] = new Long(lbs[i].longValue());
        }
        return (la);
    }

    /**
     * Method Name: toString
     * If internal value is Not NULL_VALUE then return internal value as a string
     * otherwise empty string.
     * @return String
     */
    public String toString()
    {
        if (lValue == NULL_VALUE)
            return("");
        return (Long.toString(lValue));
    }

    /**
     * Method Name: hashCode
     * Return hashcode of value as an int.
     * @return int
     */
    public int hashCode()
    {
        // Example: 4294967296 % 2147483647 is 2. Negative values keep their sign, so null buffers
        // hash to a negative number.
        return (int)(lValue % ((long)Integer.MAX_VALUE));
    }

    /**
     * Method Name: equals
     * Is this LongBuffer object equal to passed LongBuffer object.
     *
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return (false);
        // o must be a LongBuffer, otherwise the cast fails.
        return (lValue == ((LongBuffer)o).lValue);
    }

    /**
     * Method Name: compareTo
     * compareTo -1 if value is less than passed internal value otherwise 1,
     * If this internal value is equal to the passed internal value result is 0.
     * @param o LongBuffer object
     * @return int -1,0,1
     */
    public int compareTo(LongBuffer o)
    {
        // o must be non-null, and null buffers sort first.
        if (lValue < o.lValue)
            return (-1);
        if (lValue > o.lValue)
            return (1);
        return (0);
    }
}
