package jpos.taxlookup;

import jpos.SP;

/**
 * Gives the tax lookup service the store uses.
 */
public class TaxLookupFactory
    {
    /**
     * @return the store's tax lookup (AvaTax when the store uses extended tax and STOREPARAMS.AVATAX_LOOKUP is set),
     *         or null when the store calculates tax itself
     */
    public static ITaxLookup getTaxLookup()
        {
        // Both flags must be set. Each call gives a new AvaTaxLookup.
        if (SP.sParams.bUsingExtendedTax && SP.sParams.bUsingTaxLookup)
            return new AvaTaxLookup();

        return null;
        }
    }
