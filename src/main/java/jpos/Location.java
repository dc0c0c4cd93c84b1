/*
 * Location reads the trading name, address lines, city, state, postcode, country and ABN of one
 * LOCN row when it is built. Setters change only this in-memory copy and write nothing back.
 * Address getters turn null into an empty string, but getTradename and getAbn return the stored
 * value as is, which may be null.
 */
package jpos;

import java.sql.SQLException;

//-----------------------------------------------------------------------------------------------
public class Location
{
  // ========== Member List ==========
  private long locnidx;
  private String tradename;
  private String addressLine1;
  private String addressLine2;
  private String city;
  private String state;
  private String postcode;
  private String country;
  private String abn;

  // =============================================================================================
  public Location(long locnidx)
  {
    // The query runs inside the constructor, so SP.sParams.conn must be usable before any Location
    // is created. When no row matches or the query fails, all text fields stay null.
    this.locnidx = locnidx;
    loadFromDatabase();
  }

  // =============================================================================================
  private void loadFromDatabase()
  {
    // The SqlQuery is closed by try-with-resources once the row has been read. Columns are fetched
    // by name.
    try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT L.TRADENAME, L.ADRS1, L.ADRS2, L.CITY, L.STATE, L.POSTCODE, L.COUNTRY, L.ABN"
                                                        + " FROM LOCN L WHERE L.LOCNIDX = " + this.locnidx))
    {
      // Only the first matching row is used.
      if (sql.next())
      {
        this.tradename = sql.getString("tradename");
        this.addressLine1 = sql.getString("adrs1");
        this.addressLine2 = sql.getString("adrs2");
        this.city = sql.getString("city");
        this.state = sql.getString("state");
        this.postcode = sql.getString("postcode");
        this.country = sql.getString("country");
        this.abn = sql.getString("abn");
      }
    }
    catch (SQLException sqle)
    {
      // Only SQLException is caught here, and it is logged rather than rethrown.
      PosUtils.logError(sqle);
    }
  }

  public long getLocnidx()
  {
    return this.locnidx;
  }

  public String getTradename()
  {
    return this.tradename;
  }

  public void setTradename(String tradename)
  {
    this.tradename = tradename;
  }

  public String getAddressLine1()
  {
    return StringUtils.nullToEmpty(this.addressLine1);
  }

  public void setAddressLine1(String addressLine1)
  {
    this.addressLine1 = addressLine1;
  }

  public String getAddressLine2()
  {
    return StringUtils.nullToEmpty(this.addressLine2);
  }

  public void setAddressLine2(String addressLine2)
  {
    this.addressLine2 = addressLine2;
  }

  public String getCity()
  {
    return StringUtils.nullToEmpty(this.city);
  }

  public void setCity(String city)
  {
    this.city = city;
  }

  public String getState()
  {
    return StringUtils.nullToEmpty(this.state);
  }

  public void setState(String state)
  {
    this.state = state;
  }

  public String getPostcode()
  {
    return StringUtils.nullToEmpty(this.postcode);
  }

  public void setPostcode(String postcode)
  {
    this.postcode = postcode;
  }

  public String getCountry()
  {
    return StringUtils.nullToEmpty(this.country);
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public String getAbn()
  {
    return this.abn;
  }

  public void setAbn(String abn)
  {
    this.abn = abn;
  }
}
