package jpos.taxlookup;

import java.sql.SQLException;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

/**
 * A reason a customer is exempt from tax (table TAX_EXEMPT_REASONS), chosen in the person maintenance and kept in
 * PERSON.TAX_EXEMPTIDX. AVATAX_CODE is the AvaTax entity use code sent with the customer's sales.
 * (The AvaTax SDK's ExemptionReasonModel / EntityUseCodeModel describe AvaTax's own list, not the company's reasons.)
 */
public class TaxExemptReason
    {
    private long exemptIdx;
    private String description;
    private String avaTaxCode;

    public TaxExemptReason(long exemptIdx, String description, String avaTaxCode)
        {
        this.exemptIdx = exemptIdx;
        this.description = StringUtils.nullToEmpty(description);
        // A null code becomes "", and the code is trimmed.
        this.avaTaxCode = StringUtils.nullToEmpty(avaTaxCode).trim();
        }

    /**
     * @return the reasons ordered by description, after a first empty entry (index 0) that stands for "not exempt"
     */
    public static Vector<TaxExemptReason> getAllReasons()
        {
        Vector<TaxExemptReason> reasons = new Vector<TaxExemptReason>();
        // The empty entry with index 0 is first, so a person with EXEMPTIDX 0 maps to it and gets
        // no AvaTax code.
        reasons.add(new TaxExemptReason(0, "", ""));

        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT EXEMPTIDX, DESCRIPT, AVATAX_CODE FROM TAX_EXEMPT_REASONS ORDER BY DESCRIPT"))
            {
            while (sql.next())
                reasons.add(new TaxExemptReason(PosUtils.longVal(sql.getString("EXEMPTIDX")), sql.getString("DESCRIPT"), sql.getString("AVATAX_CODE")));
            }
        catch (SQLException e)
            {
            PosUtils.logError(e);
            }

        return reasons;
        }

    /**
     * @return the index of the reason with this EXEMPTIDX in the list, 0 (the empty entry) when it is not there
     */
    public static int findReasonIndex(Vector<TaxExemptReason> reasons, long exemptIdx)
        {
        // The first match wins. When there is none, 0 is returned, which is the empty entry, so
        // callers can always index the list.
        for (int i = 0; i < reasons.size(); i++)
            {
            if (reasons.elementAt(i).getExemptIdx() == exemptIdx)
                return i;
            }
        return 0;
        }

    public long getExemptIdx()
        {
        return exemptIdx;
        }

    public String getAvaTaxCode()
        {
        return avaTaxCode;
        }

    @Override
    public String toString()
        {
        return description;
        }
    }
