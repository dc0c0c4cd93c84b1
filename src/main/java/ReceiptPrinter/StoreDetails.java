/*
 * Loads store settings once, in the static initializer, into three parallel arrays of column
 * alias, type name and value, and serves them by alias through getString. The first query reads
 * ten store and warehouse values, including the location id that the second query uses. The second
 * query fills the next seven slots with the location's trade name and address. Any failure is
 * logged and leaves the unfilled slots null.
 */
package ReceiptPrinter;

import java.sql.ResultSetMetaData;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * This class queries a fairly static list of values including store name and
 * address.
 *
 */
public class StoreDetails
{
	private static String[] saColName = null;
	private static String[] saColVal = null;
	private static String[] saColType = null;
	/**
	 * These slot counts must match the column counts of the two queries, ten and seven, for
	 * seventeen slots in all.
	 */
	private static int nWhseCols = 10;
	private static int nLocnCount = 7;
	
	static
	{
		long locnidx = 0;
		try
		{
			saColName = new String[nWhseCols+nLocnCount];
			saColVal = new String[nWhseCols+nLocnCount];
			saColType = new String[nWhseCols+nLocnCount];
			ResultSetMetaData rsmd;
			int col;
			try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
					"SELECT " +
					"S.IMAGEPATH as \"imagepath\", " +
					"S.PRINTERPORT  as \"printerport\", " +
					"R.CODE as \"storecode\", " +
					"R.NAME as \"storename\", " +
					"W.STORENO as \"storeno\", " + 
					"S.PRINTERFONT  as \"printerfont\", " +
					"R.LINKIDX  as \"linkidx\", " +
					"COALESCE(S.PRINTER_TIMEOUT,0) as \"timeout\", " +
					"COALESCE(W.EXT_TAX,0) as \"ext_tax\", " + 
					"COALESCE(S.AVATAX_LOOKUP,0) as \"tax_lookup\" " +
					"FROM REFCODE R, WHSE W, STOREPARAMS S " +
					"WHERE R.RGIDX = 7 AND " +
					"W.STORENO = S.STORENO AND " +
					"R.RCIDX = W.WIDX "))
			{
				rsmd = sql.getMetaData();
				for (col = 0; col < nWhseCols; col++)
				{
					saColName[col]=rsmd.getColumnLabel(col+1);
					saColType[col]=rsmd.getColumnTypeName(col+1);
				}
				if (sql.next())
				{
					// Column 7 is linkidx; if no row is found, locnidx stays 0 for the location
					// query.
					locnidx = sql.getLong(7);
					for (col = 1; col <= nWhseCols; col++)
						saColVal[col-1] = sql.getString(col);
				}
			}
			// now get the location's trade name and address
			try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
					"SELECT " +
					"L.TRADENAME as \"tradename\", " + 
					"L.ADRS1 as \"adrs1\", " +
					"L.ADRS2 as \"adrs2\", " +
					"L.CITY as \"city\", " +
					"L.STATE as \"state\", " +
					"L.POSTCODE as \"postcode\", " +
					"L.ABN as \"abn\" " +
					"FROM LOCN L " +
					"WHERE L.LOCNIDX = " +
					locnidx))
			{
				rsmd = sql.getMetaData();
				for (col = 0; col < nLocnCount; col++)
				{
					// Location columns are offset by nWhseCols, so tradename lands at index 10.
					saColName[col+nWhseCols]=rsmd.getColumnLabel(col+1);
					saColType[col+nWhseCols]=rsmd.getColumnTypeName(col+1);
				}
				if (sql.next())
				{
					for (col = 1; col <= nLocnCount; col++)
						saColVal[col+nWhseCols-1] = sql.getString(col);
				}
			}
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}
	/**
	 * get a string from store details by its column name alias
	 * 
	 * @param sVarName
	 * @return the value, or null if no column has that alias
	 */
	static public String getString(final String sVarName)
	{
		int nIndex = -1;
		for (int i = 0; i < nWhseCols + nLocnCount; i++)
		{
			// The null check skips names left unfilled when a query failed; aliases match
			// case-sensitively, and with duplicates the first one wins.
			if (saColName[i] != null && saColName[i].equals(sVarName))
			{
				nIndex = i;
				break;
			}
		}
		if (nIndex > -1)
			return saColVal[nIndex];
		else
			return null;
	}
}
