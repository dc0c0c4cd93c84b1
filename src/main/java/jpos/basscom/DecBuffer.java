package jpos.basscom;

/**
 *
 * DecBuffer is a class for passing double decimal values which are  usually database decimals.
 * as an object so it can be passed by reference.
 * The reason a a class was written for this was because the BeanShell script interface
 * did not handle calling methods of StringBuffer properly.  It is generally used
 * in conjunction with SqlSel/SqlExe/SqlCon and would normally be connected to a select
 * column to retrieve data.
 *
 */

public class DecBuffer implements Comparable<DecBuffer>
{
    //Constants and arrays
    double dValue;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one. Values set
     * through decRound are multiples of 0.01 and so never land on it.
     */
    public final static double NULL_VALUE = Double.MIN_VALUE;

    //Constructors
    /**
     * Default constructor for DecBuffer.
     */
    public DecBuffer()
    {
        super();
        dValue = NULL_VALUE;
    }

    /**
     * Constructor for DecBuffer, with value set.
     * @param d double
     */
    public DecBuffer(double d)
    {
        super();
        // Stored values are rounded to two decimals, so 2.499 becomes 2.5.
        dValue = AXGen.decRound(d);
    }

    /**
     * Constructor for DecBuffer, value from another DecBuffer.
     * @param db DecBuffer
     */
    public DecBuffer(DecBuffer db)
    {
        super();
        // Copies the raw value without a second rounding, so a NULL_VALUE source stays null.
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
     * Set value based on a double.
     * @param d double
     */
    public void setValue(double d)
    {
        dValue = AXGen.decRound(d);
    }

    /**
     * Method Name: setValue
     * Set value from another DecBuffer.
     * @param db DecBuffer
     */
    public void setValue(DecBuffer db)
    {
        dValue = db.doubleValue();
    }

    /**
     * Method Name: doublevalue
     * Get value as double.
     * @return double
     */
    public double doubleValue()
    {
        return dValue;
    }

    /**
     * Method Name: isNull
     * If value is NULL_VALUE return true otherwise false.
     * @return boolean
     */
    public boolean isNull()
    {
        return dValue == NULL_VALUE;
    }

    /**
     * Method Name: isNotNull
     * If value isnt NULL_VALUE return true otherwise false.
     * @return boolean
     */
    public boolean isNotNull()
    {
        return dValue != NULL_VALUE;
    }

    /**
     * Method Name: toString
     * Return value as a string. If value is NULL_VALUE
     * return empty string.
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
        // The cast truncates the fraction, so 1.25 and 1.75 both hash to 1. Equal values still
        // hash alike.
        return (int)(dValue % ((double)Integer.MAX_VALUE));
    }

    /**
     * Method Name: equals
     * Return true if passed DecBuffer has the same
     * value as this object otherwise false.
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return (false);
        // o must be a DecBuffer. The comparison is exact double equality.
        return (dValue == ((DecBuffer)o).dValue);
    }

    /**
    * Method Name: compareTo
    * Return -1 this objects value is less than passed DecBuffer value otherwise 1.
    * If this object has the same value as the passed DecBuffer return 0.
    * @param o DecBuffer
    * @return int
    */
    public int compareTo(DecBuffer o)
    {
        // A null buffer holds a tiny positive value, so it sorts after 0.0 and before 0.01.
        if (dValue < o.dValue)
            return (-1);
        if (dValue > o.dValue)
            return (1);
        return (0);
    }
}
