package jpos.basscom;

/**
 *
 * DoubleBuffer is a class for passing double values which are  usually database doubles.
 * as an object so it can be passed by reference.
 * The reason a a class was written for this was because the BeanShell script interface
 * did not handle calling methods of StringBuffer properly.  It is generally used
 * in conjunction with SqlSel/SqlExe/SqlCon and would normally be connected to a select
 * column to retrieve data.
 *
 */

public class DoubleBuffer implements Comparable<DoubleBuffer>
{
    //Constants and arrays
    double dValue;
    /**
     * Double.MIN_VALUE is the smallest positive double. Storing that exact value through
     * setValue(double) makes the buffer read as null.
     */
    public final static double NULL_VALUE = Double.MIN_VALUE;

    //Constructors
    /**
     * Constructor for DoubleBuffer.
     */
    public DoubleBuffer()
    {
        super();
        dValue = NULL_VALUE;
    }

    /**
     * Constructor for DoubleBuffer, with value set.
     * @param d double
     */
    public DoubleBuffer(double d)
    {
        super();
        // Stored exactly as given, with no rounding, unlike DecBuffer.
        dValue = d;
    }

    /**
     * Constructor for DoubleBuffer, from another DoubleBuffer. Hold
     * the previous value of the passed DoubleBuffer.
     * @param db DoubleBuffer
     */
    public DoubleBuffer(DoubleBuffer db)
    {
        super();
        dValue = db.doubleValue();
    }

    //Functions

    /**
     * Method Name: setValue
     * Set value to NULL_VALUE.
     */
    public void setValue()
    {
        dValue = NULL_VALUE;
    }

    /**
     * Method Name: setValue
     * Set value.
     * @param d double
     */
    public void setValue(double d)
    {
        dValue = d;
    }

    /**
     * Method Name: setValue
     * Set value from another DoubleBuffer.
     * @param db DoubleBuffer
     */
    public void setValue(DoubleBuffer db)
    {
        dValue = db.doubleValue();
    }

    /**
     * Method Name: doublevalue
     * Return value as a double.
     * @return double
     */
    public double doubleValue()
    {
        return dValue;
    }

    /**
     * Method Name: isNull
     * True if value is the same as NULL_VALUE, otherwise false.
     * @return boolean
     */
    public boolean isNull()
    {
        return dValue == NULL_VALUE;
    }

    /**
     * Method Name: isNotNull
     * True if value is not the same as NULL_VALUE, otherwise false.
     * @return boolean
     */
    public boolean isNotNull()
    {
        return dValue != NULL_VALUE;
    }

    /**
     * Method Name: toString
     * Return value as a string. If dValue = NULL_VALUE return empty string.
     * @return String
     */
    public String toString()
    {
        if (dValue == NULL_VALUE)
            return("");
        return (Double.toString(dValue));
    }

    /**
     * Method Name: hashCode
     * Return a hashCode derived from the value.
     * @return int
     */
    public int hashCode()
    {
        // Fractions are truncated by the cast, so 3.9 hashes to 3. Values beyond Integer.MAX_VALUE
        // are first reduced by the remainder.
        return (int)(dValue % ((double)Integer.MAX_VALUE));
    }

    /**
     * Method Name: equals
     * Is this DoubleBuffer equal to passed DoubleBuffer.
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return (false);
        // o must be a DoubleBuffer. The comparison is exact, so 0.1 + 0.2 does not equal 0.3.
        return (dValue == ((DoubleBuffer)o).dValue);
    }

    /**
     * Method Name: compareTo
     * Return -1 this objects value is less than passed DoubleBuffer value otherwise 1.
     * If this object has the same value as the passed DoubleBuffer return 0.
     * @param o DoubleBuffer
     * @return int
     */
    public int compareTo(DoubleBuffer o)
    {
        // o must be non-null. A null buffer sorts just above 0.0, among the positive values. NaN
        // compares as 0 against every value here.
        if (dValue < o.dValue)
            return (-1);
        if (dValue > o.dValue)
            return (1);
        return (0);
    }
}
