/*
 * Loads the active city, state and postcode entries for one country from the POSTCODE table into
 * Location values, whose fields are fixed at construction.
 */
package jpos.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;

public class Location
{

	private String city;
	private String state;
	private String postcode;
	
	public Location(String city, String state, String postcode)
	{
		this.city = city;
		this.state = state;
		this.postcode = postcode;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostcode() {
		return postcode;
	}
		
	/**
	 * Joins city, state and postcode with single spaces.
	 */
	public String toString()
	{
		return String.format("%s %s %s", city, state, postcode);
	}
	
	/**
	 * Rows come back ordered by city, state and postcode, with nulls turned into trimmed empty
	 * strings. On any error the failure is logged, and whatever was read so far is returned,
	 * possibly an empty list.
	 */
	public static Vector<Location> getLocationList(String country)
	{	
		Vector<Location> locations = new Vector<Location>();
	
		try 
		{
			try (PreparedStatement pstmt = SP.sParams.conn.prepareStatement("SELECT TRIM(COALESCE(CITY,'')), TRIM(COALESCE(STATE,'')), TRIM(COALESCE(PCODE,'')) FROM POSTCODE WHERE COUNTRY = ? AND \"ACTIVE\" = 1 ORDER BY CITY, STATE, PCODE ")) 
			{
                pstmt.setString(1, country);

			    try (ResultSet result = pstmt.executeQuery()) 
			    {
			        while(result.next())
					{
						locations.addElement(new Location(result.getString(1), result.getString(2), result.getString(3)));
					}
			    }
			}
		}
		catch(Exception e) 
		{
			PosUtils.logError(e);
		}
		
		return locations;
	}
		
}
