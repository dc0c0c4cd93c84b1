package jpos.basscom.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import jpos.basscom.utils.Utils;

/**
 * The local search caches: the definitions the Cacher uses when it is not
 * searching at head office. A cache (CACHE_DEF) has a name, a key column, a
 * FROM and a WHERE clause; its columns (CACHE_COL, in SEQ order) are SQL
 * expressions with a title, width, alignment and sort. The SQL of a cache
 * selects the key column and then the columns, so the key, the code and the
 * description are columns 1, 2 and 3.
 * An OPTIONAL column is only used when its COLIDX is in the mandatory list the
 * caller gives (the caller then also gives the tables it needs).
 */
public class CacheProvider
{
	private Connection con;
	/**
	 * Definitions kept by cache index. loadCacheSql replaces an entry, while getDef only adds
	 * entries that are missing.
	 */
	private Hashtable<Long, CacheDef> defs = new Hashtable<>();

	private static class CacheDef
	{
		String name;
		String keyColumn;
		String from;
		String where;
		Vector<Hashtable<String, String>> columns = new Vector<>();
	}

	public CacheProvider(long memidx, Connection con)
	{
		this.con = con;
	}

	/**
	 * Reads the definition of a cache, with the columns for the given
	 * mandatory list.
	 */
	public void loadCacheSql(long cacheidx, String mandTable, String fromTable, String where) throws SQLException
	{
		// The definition stored here keeps the optional columns of mandTable, so later getters see
		// them. If the cache is unknown, any entry stored earlier is kept.
		CacheDef def = readDef(cacheidx, mandTable);
		if (def != null)
			defs.put(cacheidx, def);
	}

	private CacheDef readDef(long cacheidx, String mandTable) throws SQLException
	{
		CacheDef def = null;
		try (PreparedStatement stmt = con.prepareStatement("SELECT NAME, KEY_COLUMN, SQL_FROM, SQL_WHERE FROM CACHE_DEF WHERE CACHEIDX = ?"))
		{
			stmt.setLong(1, cacheidx);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return null;
				def = new CacheDef();
				def.name = rs.getString(1);
				def.keyColumn = rs.getString(2);
				def.from = nvl(rs.getString(3));
				def.where = nvl(rs.getString(4));
			}
		}

		// The list is wrapped in commas so that a COLIDX must match a whole entry. For example,
		// "3, 12" becomes ",3,12,", which holds ",12," but not ",1," or ",2,".
		String mand = "," + nvl(mandTable).replace(" ", "") + ",";
		try (PreparedStatement stmt = con.prepareStatement("SELECT COLIDX, COLNAME, COLTITLE, COLWIDTH, COLALIGN, COLSORT, OPTIONAL FROM CACHE_COL WHERE CACHEIDX = ? ORDER BY SEQ"))
		{
			stmt.setLong(1, cacheidx);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					// An optional column (OPTIONAL = 1) is skipped unless its COLIDX is in the
					// list.
					if (rs.getInt(7) == 1 && !mand.contains("," + rs.getLong(1) + ","))
						continue;
					Hashtable<String, String> col = new Hashtable<>();
					col.put("COLNAME", nvl(rs.getString(2)));
					col.put("COLTITLE", nvl(rs.getString(3)));
					col.put("COLWIDTH", nvl(rs.getString(4)));
					col.put("COLALIGN", nvl(rs.getString(5)));
					col.put("COLSORT", nvl(rs.getString(6)));
					def.columns.add(col);
				}
			}
		}
		return def;
	}

	private CacheDef getDef(long cacheidx)
	{
		CacheDef def = defs.get(cacheidx);
		if (def == null)
		{
			try
			{
				// A definition read here has an empty mandatory list, so no optional column is
				// included. A read error is logged and null is returned, which the getters report
				// as an unknown cache.
				def = readDef(cacheidx, "");
				if (def != null)
					defs.put(cacheidx, def);
			}
			catch (SQLException e)
			{
				Utils.logError(e);
			}
		}
		return def;
	}

	/**
	 * The SQL of a cache: its key column and columns, from its FROM clause and
	 * the caller's tables, where its WHERE clause and the caller's condition
	 * (which may start with AND) hold.
	 */
	public String getCacheSql(long cacheidx, String mandTable, String fromTable, String where) throws SQLException
	{
		// This reads the definition afresh and does not store it, so the SQL follows this
		// mandTable whatever is cached.
		CacheDef def = readDef(cacheidx, mandTable);
		if (def == null)
			return null;

		StringBuilder sql = new StringBuilder("SELECT " + def.keyColumn);
		for (Hashtable<String, String> col : def.columns)
			sql.append(", ").append(col.get("COLNAME"));

		String from = def.from;
		if (nvl(fromTable).trim().length() > 0)
			from = from.trim().length() > 0 ? from + ", " + fromTable : fromTable;
		sql.append(" FROM ").append(from);

		// The cache's WHERE is put in parentheses so that an OR inside it cannot bind with the
		// caller's condition. "1 = 1" stands in when it is empty, so a condition can always
		// follow.
		sql.append(" WHERE ").append(def.where.trim().length() > 0 ? "(" + def.where + ")" : "1 = 1");
		String extra = nvl(where).trim();
		if (extra.length() > 0)
		{
			String upper = extra.toUpperCase();
			// A condition starting with AND or OR is appended as it is. Any other condition is
			// joined with AND: "X = 1" gives "WHERE (w) AND X = 1".
			if (upper.startsWith("AND ") || upper.startsWith("AND(") || upper.startsWith("OR "))
				sql.append(" ").append(extra);
			else
				sql.append(" AND ").append(extra);
		}
		return sql.toString();
	}

	/**
	 * The number of columns shown (the key column not counted).
	 */
	public int getColCount(long cacheidx)
	{
		CacheDef def = getDef(cacheidx);
		// -1 marks an unknown cache, which keeps it apart from a cache with no shown columns.
		return def == null ? -1 : def.columns.size();
	}

	public String getCacheName(long cacheidx)
	{
		CacheDef def = getDef(cacheidx);
		return def == null ? null : def.name;
	}

	/**
	 * The SQL expression of a shown column (0 is the code column).
	 */
	public String getColName(long colNum, long cacheidx)
	{
		CacheDef def = getDef(cacheidx);
		if (def == null || colNum < 0 || colNum >= def.columns.size())
			return null;
		return def.columns.elementAt((int) colNum).get("COLNAME");
	}

	public String getUniqueidxName(long cacheidx)
	{
		CacheDef def = getDef(cacheidx);
		return def == null ? null : def.keyColumn;
	}

	/**
	 * Fills colHash with the attributes (COLNAME, COLTITLE, COLWIDTH, COLALIGN,
	 * COLSORT) of each shown column, keyed "1", "2", ...
	 * @return false if the cache is unknown
	 */
	public boolean getColAttribs(long cacheidx, Hashtable<String, Hashtable<String, String>> colHash)
	{
		// colHash is cleared first, so an unknown cache leaves it empty.
		colHash.clear();
		CacheDef def = getDef(cacheidx);
		if (def == null)
			return false;
		for (int i = 0; i < def.columns.size(); i++)
			colHash.put(String.valueOf(i + 1), new Hashtable<>(def.columns.elementAt(i)));
		return true;
	}

	private static String nvl(String s)
	{
		return s == null ? "" : s;
	}
}
