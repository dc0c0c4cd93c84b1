package jpos;

import java.text.MessageFormat;

import jpos.pay.PayTypes;

/**
 * Short static access to the store parameters of this till and to its resource texts.
 */
public class SP
{
    /** the store parameters, set once at start-up by the main class */
    public static StoreParams sParams;

    /**
     * @return the text of the key in the POS resource bundle
     */
    public static String getRS(String key)
    {
        return StoreParams.res.getString(key);
    }

    /**
     * @return the text of the key in the POS resource bundle with {0}, {1}, ... replaced by the arguments
     */
    public static String getRS(String key, Object... args)
    {
        // MessageFormat treats single quotes as escapes, so a text needing an apostrophe must hold
        // two ("don''t").
        return MessageFormat.format(StoreParams.res.getString(key), args);
    }

    /**
     * @return the RCIDX of the default cash payment type (the first cash type among the sale payment types)
     */
    public static long getCashPayType()
    {
        return PayTypes.cashPayType.idx;
    }
}
