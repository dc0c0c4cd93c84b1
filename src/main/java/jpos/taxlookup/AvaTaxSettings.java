package jpos.taxlookup;

import java.sql.SQLException;

import jpos.Location;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.person.Country;

/**
 * The AvaTax connection of the store, read from its STOREPARAMS row: account number (AVATAX_ACCOUNT), licence key
 * (AVATAX_LICENSE), company code (AVATAX_COMPANY_CODE) and the AvaTax REST address (AVATAX_URL, for example
 * https://sandbox-rest.avatax.com). The store's own address (the LOCN of its REFCODE row) is where goods are sold from.
 */
public class AvaTaxSettings
    {
    private static final String APP_NAME = "Apparel21 POS";

    private String account = "";
    private String license = "";
    private String companyCode = "";
    private String remoteUrl = "";
    private Location storeLocation;

    public AvaTaxSettings()
        {
        // Only the first STOREPARAMS row is read. With no row, or on an error, every value stays
        // "". Nulls become "", and values are trimmed.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT AVATAX_ACCOUNT, AVATAX_LICENSE, AVATAX_COMPANY_CODE, AVATAX_URL FROM STOREPARAMS"))
            {
            if (sql.next())
                {
                account = StringUtils.nullToEmpty(sql.getString("AVATAX_ACCOUNT")).trim();
                license = StringUtils.nullToEmpty(sql.getString("AVATAX_LICENSE")).trim();
                companyCode = StringUtils.nullToEmpty(sql.getString("AVATAX_COMPANY_CODE")).trim();
                remoteUrl = StringUtils.nullToEmpty(sql.getString("AVATAX_URL")).trim();
                }
            }
        catch (SQLException e)
            {
            PosUtils.logError(e);
            }

        // Stays 0 when the store has no REFCODE row or the query fails.
        long locnidx = 0;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT LINKIDX FROM REFCODE WHERE RCIDX = " + SP.sParams.getStoreIdx()))
            {
            if (sql.next())
                locnidx = sql.getLong(1);
            }
        catch (SQLException e)
            {
            PosUtils.logError(e);
            }
        storeLocation = new Location(locnidx);

        // AvaTax takes the ISO country code, as for the delivery address; LOCN.COUNTRY may hold the name
        Country country = new Country(storeLocation.getCountry());
        // When no code is found for the stored country, it is left as it was.
        if (!country.getCode().isEmpty())
            storeLocation.setCountry(country.getCode());
        }

    public String getAccount()
        {
        return account;
        }

    public String getLicense()
        {
        return license;
        }

    public String getCompanyCode()
        {
        return companyCode;
        }

    /**
     * @return the address of the AvaTax REST service
     */
    public String getRemoteUrl()
        {
        return remoteUrl;
        }

    /**
     * @return the till, sent as the machine name and the point-of-sale lane
     */
    public String getMachineName()
        {
        // The till number is sent as the machine name.
        return SP.sParams.tillnum;
        }

    public String getAppName()
        {
        return APP_NAME;
        }

    public String getAppVersion()
        {
        return StoreParams.VERSION;
        }

    /**
     * @return the address of the store, the origin of its sales
     */
    public Location getStoreLocation()
        {
        return storeLocation;
        }
    }
