/*
 * Runs lookups and paged searches on a database connection for one cached query, fixed at
 * construction by cacheidx, the two table names and a base where clause. validate runs a one-off
 * query for a single key or a comma list of keys and returns the first three columns of the
 * matches. startSearch and startSearchXml open a statement and result set that stay open in the
 * object, then return the first block. getNextBlock or getNextBlockXml then read further blocks
 * from the same cursor until it runs out. Each start call, and close, releases any cursor left
 * open by an earlier search.
 */
package jpos.basscom.cache;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jpos.basscom.components.ToServ;
import jpos.basscom.utils.MultiResultSetBuilderXmls;
import jpos.basscom.utils.Utils;
import jpos.basscom.utils.Xmls;

public class QueryHandler implements Serializable
{
	private Cacher cp = null;
	private long cacheidx;
	private String mandTable;
	private String fromTable;
	private String where;
	private Connection con;

	/**
	 * Held open between a start call and close, so later block calls keep reading rows from the
	 * same cursor.
	 */
	private Statement lazyLoadStmt = null;
	private ResultSet lazyLoadResultSet = null;

	/**
	 * Both are set by the start methods; colCount is one more than cp.getColCount returns and
	 * gives the number of col keys per row.
	 */
	private int rowsPerBlock;
	private int colCount;

	MultiResultSetBuilderXmls cacheBuilder = null;
	/**
	 * Set when the cursor runs out in getNextBlock or the query fails to open; block calls then
	 * return false until a new search starts.
	 */
	private boolean endReached;

    @Override
    protected void finalize() throws Throwable
    {
        // release the open statement and result set of this object
        close();
        super.finalize();
    }

	public QueryHandler(Connection con, Cacher cp,long cacheidx,String mandTable,String fromTable, String where)
	{
		this.con = con;
		this.cp = cp;
		this.cacheidx = cacheidx;
		this.mandTable = mandTable;
		this.fromTable = fromTable;
		this.where = where;

	}

	/*****************************************************************************
	 N.B. the SQL returned by cp.getCacheSql() MUST select the values to be
	 returned as columns 1, 2 and 3, in that order.
	*****************************************************************************/
	public boolean validate(ToServ toserv, String column,String value,String[] sqlReturn, boolean bMulti)
	{
		// sqlReturn must hold at least three slots; they are cleared first, so no match or an
		// error leaves empty strings.
		sqlReturn[0] = "";
		sqlReturn[1] = "";
		sqlReturn[2] = "";

		boolean valid = false;
		String lWhere;

		// In multi mode value is a comma list made into an IN clause, e.g. column CODE with value
		// "a,b" gives CODE IN(x,y), where x and y are what Utils.StrToDBX makes of a and b; a
		// non-empty base where clause is joined with AND.
		if(bMulti)
		{
			if((where != null) && (!where.equals("")) )
			{
				lWhere =  where + " AND " + column + " IN(" + quoteSplit(value) + ")";
			}
			else
			{
				lWhere = column + " IN(" + quoteSplit(value) + ")";
			}
		}
		else
		{
			if((where != null) && (!where.equals("")) )
			{
				lWhere =  where + " AND " + column + " = " + Utils.StrToDBX(value) + "";
			}
			else
			{
				lWhere = column + " = " + Utils.StrToDBX(value);
			}
		}

		Statement stmt = null;
		try
		{
			String sql = cp.getCacheSql(toserv,cacheidx, mandTable, fromTable, lWhere);
			stmt = con.createStatement();
			ResultSet result = null;
			try
			{
				result = stmt.executeQuery(sql);

				// Multi mode joins every matching row column by column with commas, so rows
				// (1,A,x) and (2,B,y) give "1,2", "A,B" and "x,y"; single mode takes only the
				// first row. The result is true when at least one row was read.
				if(bMulti)
				{
					while(result.next())
					{
						if(sqlReturn[0].equals(""))
						{
							sqlReturn[0] = nvl(result.getString(1));
							sqlReturn[1] = nvl(result.getString(2));
							sqlReturn[2] = nvl(result.getString(3));
						}
						else
						{
							sqlReturn[0] = sqlReturn[0] + "," + nvl(result.getString(1));
							sqlReturn[1] = sqlReturn[1] + "," + nvl(result.getString(2));
							sqlReturn[2] = sqlReturn[2] + "," + nvl(result.getString(3));
						}
						valid = true;
					}
				}
				else
				{
					if(result.next())
					{
						sqlReturn[0] = nvl(result.getString(1));
						sqlReturn[1] = nvl(result.getString(2));
						sqlReturn[2] = nvl(result.getString(3));
						valid = true;
					}
				}
			}
			finally
			{
				Utils.closeResultSet(result);
			}
		}
		catch(SQLException e)
		{
			Utils.logError(e);
		}
		finally
		{
			Utils.closeStatement(stmt);
		}
		
		return valid;
	}

	public boolean startSearch(ToServ toserv, int rowsPerBlock,String eWhere, Hashtable<String, Hashtable<String, String>> rsetHash, String orderBy)
	{
		endReached = false;
		this.rowsPerBlock = rowsPerBlock;
		this.colCount = cp.getColCount(toserv,cacheidx) + 1;

		// A non-empty extra filter is ANDed onto the base where clause, or used alone if the base
		// is empty; an empty extra filter leaves the base clause, which may itself be null or
		// empty.
		if((eWhere != null) && (!eWhere.equals("")) )
		{
			if((where != null) && (!where.equals("")) )
			{
				eWhere =  where + " AND " + eWhere + "";
			}
		}
		else
		{
			eWhere = where;
		}

		String sql = cp.getCacheSql(toserv,cacheidx, mandTable, fromTable, eWhere);

		if((orderBy != null) && (!orderBy.equals("")) )
		{
			sql = sql + " ORDER BY " + orderBy;
		}

		// Releases any earlier search's cursor before the fields are replaced, so each object has
		// at most one lazy-load statement open.
		this.closeLazyLoad();
		try
		{
			lazyLoadStmt = con.createStatement();
			lazyLoadResultSet = lazyLoadStmt.executeQuery(sql);

			// Row numbering in rsetHash starts at 1.
			return (getNextBlock(rsetHash, 1));
		}
		catch(SQLException e)
		{
			Utils.logError(e);
			endReached = true;
			return false;
		}
	}

	/**
	 * Reads up to rowsPerBlock rows into rsetHash, keyed by row number as a string counting up
	 * from startRec; with blocks of 20 and startRec 21, rows go in as "21" to "40", so the caller
	 * must pass the next free number. Running out part way sets endReached but still returns true,
	 * so a last, short block counts as read.
	 */
	public boolean getNextBlock(Hashtable<String, Hashtable<String, String>> rsetHash, int startRec)
	{

		if(endReached || lazyLoadResultSet == null)
		{
			return false;
		}

		Hashtable<String, String> colsHash;

		try
		{
			for(int c = 0; c < rowsPerBlock; c++)
			{
				if( !lazyLoadResultSet.next() )
				{
					endReached = true;
					return true;
				}

				colsHash = new Hashtable<String, String>(colCount);

				for(int d = 0; d < colCount; d++)
				{
					// SQL NULL columns are stored as empty strings because Hashtable does not
					// accept null values.
					if( lazyLoadResultSet.getObject(d + 1) != null )
					{
						colsHash.put("col" + d, lazyLoadResultSet.getString(d + 1));
					}
					else
					{
						colsHash.put("col" + d, "");
					}
				}

				rsetHash.put(startRec + "", colsHash);
				
				startRec++;
			}

			return true;
		}
		catch(SQLException eSQL)
		{
			Utils.logError(eSQL);
			return false;
		}
	}

	public boolean startSearchXml(String eWhere, int rowsPerBlock, Xmls xml, String orderBy)
	{
		endReached = false;
		this.rowsPerBlock = rowsPerBlock;
		// Passes null where startSearch passes its ToServ.
		this.colCount = cp.getColCount(null,cacheidx) + 1;

		if((eWhere != null) && (!eWhere.equals("")) )
		{
			if((where != null) && (!where.equals("")) )
			{
				eWhere =  where + " AND " + eWhere + "";
			}
		}
		else
		{
			eWhere = where;
		}

		String sql = cp.getCacheSql(null,cacheidx, mandTable, fromTable, eWhere);

		if((orderBy != null) && (!orderBy.equals("")) )
		{
			sql = sql + " ORDER BY " + orderBy;
		}

		this.closeLazyLoad();
		try
		{
			lazyLoadStmt = con.createStatement();
			lazyLoadResultSet = lazyLoadStmt.executeQuery(sql);
		}
		catch(SQLException e)
		{
			Utils.logError(e);
			endReached = true;
			return false;
		}

		// The builder reads straight from the open cursor, and each result column i+1 becomes an
		// attribute named col followed by i on a row element.
		cacheBuilder = new MultiResultSetBuilderXmls(lazyLoadResultSet, 1);

		cacheBuilder.setAsAttributeAll();

		cacheBuilder.setRowName("row");

		for (int i=0; i<colCount+1; i++)
		{
			cacheBuilder.setAsAttribute(i + 1, "col" + i);
		}

		return (getNextBlockXml(xml));
	}

	public boolean getNextBlockXml(Xmls xml)
	{

		if(endReached || lazyLoadResultSet == null)
		{
			return false;
		}

		// xml is cleared on every call, so it holds only the document built by this call.
		xml.clear();
		xml.append("<?xml version=\"1.0\"?>");
		xml.stEle("rset");

		try
		{
			// Each call raises the builder's row limit to its current row count plus rowsPerBlock,
			// e.g. 40 after 20 rows with blocks of 20, so build reads one more block.
			int upto = cacheBuilder.getRowCount() + rowsPerBlock;
			cacheBuilder.setdoSav(false);
			cacheBuilder.setMaxRows(upto);
			if (!cacheBuilder.build(xml))
			{
				return false;
			}

			xml.endEle("rset");

			return true;
		}
		catch(Exception eSQL)
		{
			Utils.logError(eSQL);
			return false;
		}
	}

	public void close()
	{
		this.closeLazyLoad();
	}

	private void closeLazyLoad()
	{
		if(this.lazyLoadResultSet != null)
		{
			Utils.closeResultSet(this.lazyLoadResultSet);
			this.lazyLoadResultSet = null;
		}

		if(this.lazyLoadStmt != null)
		{
			Utils.closeStatement(this.lazyLoadStmt);
			this.lazyLoadStmt = null;
		}
	}

	/**
	 * Passes each comma-separated token through Utils.StrToDBX and joins the results with commas,
	 * e.g. "a,b" gives StrToDBX("a") + "," + StrToDBX("b"); empty tokens such as those between
	 * ",," are skipped, and an empty input yields an empty string.
	 */
	public String quoteSplit(String str)
	{
		StringTokenizer st = new StringTokenizer(str, ",");

		StringBuffer s = new StringBuffer("");

		while(st.hasMoreTokens())
		{
			if (s.length() > 0)
				s.append("," + Utils.StrToDBX(st.nextToken()));
			else
				s.append(Utils.StrToDBX(st.nextToken()));
		}

		return(s.toString());
	}

	/**
	 * Returns "" for null and a new copy of any other string, so the result is never null.
	 */
	public String nvl(String sNull)
	{
		if(sNull == null)
		{
			return(new String(""));
		}
	
		return(new String(sNull));
	}
}
