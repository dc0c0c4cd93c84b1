/*
 * Represents a country as a name and code pair that is never null, since every assignment passes
 * through nullToEmpty or uses an empty string. Values come from the caller or from the COUNTRY
 * table, and equality accepts a Country or a plain string.
 */
package jpos.person;

import java.sql.Connection;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StringUtils;

public class Country
{
	private String name;
	private String code;

	public Country()
	{
		this("","");
	}
	
	public Country(String codeOrName)
	{
		this(codeOrName, SP.sParams.conn);
	}

	public Country(String codeOrName, Connection con)
	{
		this();
		// Empty input skips the query; only the first matching row is read, and no match or a
		// failed query leaves both fields empty.
		if(codeOrName != null && !codeOrName.isEmpty()) {
			// a two-letter value is looked up as a country code, anything else as a name
			String where = String.format("WHERE UPPER(%s) = %s", codeOrName.length() == 2 ? "CODE" : "NAME", PosUtils.StringToSqlString(codeOrName.toUpperCase()));
			try (SqlQuery sql = new SqlQuery(con, "SELECT TRIM(NAME), TRIM(CODE) FROM COUNTRY " + where)) {
				if(sql.next()) {
					name = StringUtils.nullToEmpty(sql.getString(1));
					code = StringUtils.nullToEmpty(sql.getString(2));
				}
			} catch (Exception e) {
				PosUtils.logError(e);
			}
		}
	}
	
	public Country(String name, String code)
	{
		this.name = StringUtils.nullToEmpty(name);
		this.code = StringUtils.nullToEmpty(code);
	}
	
	public String toString()
	{
		return name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.nullToEmpty(name);
	}

	public void reset() {
		name = "";
		code = "";
	}

	public String getCode()
	{
		return code;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Country) {
			Country c = (Country) o;
			// Either codes or names agreeing, ignoring case, makes two countries equal.
			return code.toUpperCase().equals(c.code.toUpperCase()) || name.toUpperCase().equals(c.name.toUpperCase());
		} else if(o instanceof String) {
			String value = ((String) o).toUpperCase();
			// So "gb" is checked only against the code and "Spain" only against the name.
			if(value.length() == 2)
				return code.toUpperCase().equals(value);
			else
				return name.toUpperCase().equals(value);
		} else
			return false;
	}

	public static Vector<Country> getCountryList()
	{
		Vector<Country> countries = new Vector<>();
		countries.addElement(new Country("",""));
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT TRIM(NAME), TRIM(CODE) FROM COUNTRY ORDER BY TRIM(NAME)")) {
			while(sql.next()) {
				Country country = new Country(sql.getString(1), sql.getString(2));
				// the configured country is placed directly after the empty entry
				if(Settings.getCountry().getName().length() > 0 && country.equals(Settings.getCountry())) {
					// Inserting at index 1, just after the empty entry at 0, shifts later rows
					// down; with rows A, B, C and B configured the list becomes empty, B, A, C.
					countries.insertElementAt(country, 1);
				} else {
					countries.addElement(country);
				}
			}
		} catch (Exception e) { PosUtils.logError(e); }
		return countries;
	}
}
