package jpos.basscom;

/**
 *
 * IntBuffer is a class for passing integer values as an object so it can be passed
 * by reference.  The reason a class was written for this was because the BeanShell
 * script interface did not handle calling methods of StringBuffer properly.  It is
 * generally used in conjunction with SqlSel/SqlExe/SqlCon and would normally be
 * connected to a select column to retrieve data.
 *
 */

public class IntBuffer implements Comparable<IntBuffer>
{
    //Constants and arrays
    int iValue;
    /**
     * Integer.MIN_VALUE marks SQL NULL, so that number cannot be stored as data.
     * setValue(Integer.MIN_VALUE) reads back as null.
     */
    public final static int NULL_VALUE = Integer.MIN_VALUE;

    //Constructors
    /**
     * Constructor for IntBuffer.
     */
    public IntBuffer()
    {
        super();
        iValue = NULL_VALUE;
    }

    /**
     * Constructor for IntBuffer where passed value is set.
     *
     * @param i int
     */
    public IntBuffer(int i)
    {
        super();
        iValue = i;
    }

    /**
     * Constructor for IntBuffer from Another IntBuffer.
     *
     * @param ib IntBuffer
     */
    public IntBuffer(IntBuffer ib)
    {
        super();
        // ib must be non-null. Its NULL_VALUE is copied as-is, so a null source gives a null copy.
        iValue = ib.intValue();
    }

    //Functions

    /**
     * Method Name: setValue
     * Set value to NULL.
     */
    public void setValue()
    {
        iValue = NULL_VALUE;
    }

    /**
     * Method Name: setValue
     * Set value to an integer.
     *
     * @param i int
     */
    public void setValue(int i)
    {
        iValue = i;
    }

    /**
     * Method Name: setValue
     * Set value to the parameter IntBuffer value.
     *
     * @param ib IntBuffer value
     */
    public void setValue(IntBuffer ib)
    {
        iValue = ib.intValue();
    }

    /**
     * Method Name: intValue
     * Return integer value.
     *
     * @return int
     */
    public int intValue()
    {
        return iValue;
    }

    /**
     * Method Name: isNull
     * Is this IntBuffer value set to represent NULL.
     *
     * @return boolean
     */
    public boolean isNull()
    {
        return iValue == NULL_VALUE;
    }

    /**
     * Method Name: isNotNull
     * Is this IntBuffer value set to represent non-NULL.
     *
     * @return boolean
     */
    public boolean isNotNull()
    {
        return iValue != NULL_VALUE;
    }

    /**
     * Method Name: toString
     * If internal integer value is not NULL_VALUE, return the
     *  value as a string otherwise return an empty string.
     *
     * @return String
     */
    public String toString()
    {
        if (iValue == NULL_VALUE)
            return("");
        return (Integer.toString(iValue));
    }

    /**
     * Method Name: hashCode
     * Return a unique hashCode.
     *
     * @return int
     */
    public int hashCode()
    {
        // The value itself is the hash, so equal values give equal hashes and every null buffer
        // hashes to Integer.MIN_VALUE.
        return iValue;
    }

    /**
     * Method Name: equals
     * Is passed IntBuffer object same object value as this object.
     *
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return (false);
        // o must be an IntBuffer, otherwise the cast fails.
        return (iValue == ((IntBuffer)o).iValue);
    }

    /**
     * Method Name: compareTo
     * Is value of this object less than passed object value. If less return -1,
     * if greater return 1 otherwise 0.
     *
     * @param o IntBuffer
     * @return int
     */
    public int compareTo(IntBuffer o)
    {
        // o must be non-null, and null buffers sort before every other value. Explicit comparisons
        // avoid the overflow that subtracting two ints could cause.
        if (iValue < o.iValue)
            return (-1);
        if (iValue > o.iValue)
            return (1);
        return (0);
    }
}
