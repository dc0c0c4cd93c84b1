package jpos.taxlookup;

import java.util.Vector;

import jpos.PosUtils;
import jpos.XMLUtils;

import org.jdom.Element;

/**
 * The customer of a sale as the tax lookup needs it: the customer code and the tax exemption
 * (the AvaTax code of the person's tax exempt reason and the exemption certificate number).
 */
public class TaxLookupPerson
    {
    private String customerCode = "";
    private String avaTaxExemptCode = "";
    private String taxExemptCertificate = "";

    /**
     * @param person the person element of the sale (attributes code, tax_exemptidx, tax_exempt_certificate), or null
     */
    public TaxLookupPerson(Element person)
        {
        // Without a person, all values stay "".
        if (person == null) return;

        customerCode = XMLUtils.getValue(person, "code");
        taxExemptCertificate = XMLUtils.getValue(person, "tax_exempt_certificate");

        long exemptIdx = PosUtils.longVal(XMLUtils.getValue(person, "tax_exemptidx"));
        // No exemption (index 0) means no read of the reasons table.
        if (exemptIdx > 0)
            {
            Vector<TaxExemptReason> reasons = TaxExemptReason.getAllReasons();
            // The reasons are read on each construction. An index missing from the table maps to
            // the empty entry, so the code is "".
            avaTaxExemptCode = reasons.elementAt(TaxExemptReason.findReasonIndex(reasons, exemptIdx)).getAvaTaxCode();
            }
        }

    public String getCustomerCode()
        {
        return customerCode;
        }

    /**
     * @return the AvaTax entity use code of the person's exemption, "" when the person is not exempt
     */
    public String getAvaTaxExemptCode()
        {
        return avaTaxExemptCode;
        }

    public String getTaxExemptCertificate()
        {
        return taxExemptCertificate;
        }
    }
