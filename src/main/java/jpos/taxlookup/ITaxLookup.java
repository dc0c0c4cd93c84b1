package jpos.taxlookup;

import java.util.Vector;

import jpos.PosFrame;
import jpos.StyleLine;

/**
 * An external tax calculation service (e.g. AvaTax). Sales screens ask it for the tax of their lines
 * while a sale is entered and commit the tax of the completed sale to it.
 */
public interface ITaxLookup
    {
    /**
     * Calculates the tax of the lines and sets the tax rate of every line without a tax override.
     *
     * @return false when the lookup failed (see getLastErrorMessage)
     */
    boolean calculateTax(Vector<StyleLine> styleLines, TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo, boolean allowLogging);

    /**
     * Records the completed sale with the service.
     *
     * @param transactionNumber the docket number the sale is known by
     * @param isLBSOComplete true when a layby/special order is being completed (quantities and tax taken before the save)
     * @param taxOverrideReason reason used for every line's tax override, or "" to use each line's own reason
     * @param salesRep the sales person
     * @return false when the commit failed (see getLastErrorMessage)
     */
    boolean commitTax(String transactionNumber, boolean isLBSOComplete, String taxOverrideReason, String salesRep, Vector<StyleLine> styleLines,
                      TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo, boolean allowLogging);

    /**
     * @return the error of the last call, "" when it succeeded
     */
    String getLastErrorMessage();

    /**
     * Checks that the service can be reached with the configured account.
     */
    boolean testConnection(boolean allowLogging);

    /**
     * @return the service's menu for the menu bar of the screen
     */
    TaxMenu getMenu(PosFrame parent);
    }
