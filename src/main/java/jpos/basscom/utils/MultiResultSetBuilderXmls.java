package jpos.basscom.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Writes the rows of an open result set as XML into an Xmls, a block at a
 * time: each row is an element (setRowName) and each column, from column
 * firstCol on, either a child element or an attribute named after the column
 * (or the name given with setAsAttribute).
 */
public class MultiResultSetBuilderXmls
{
	private ResultSet rs;
	private int firstCol;
	private String rowName = "row";
	private boolean allAsAttributes = false;
	private Hashtable<Integer, String> attribNames = new Hashtable<>();
	private int rowCount = 0;
	private int maxRows = 0;
	private boolean doSav = false;
	private Xmls saved = new Xmls();

	public MultiResultSetBuilderXmls(ResultSet rs, int firstCol)
	{
		this.rs = rs;
		// Columns before firstCol are never written.
		this.firstCol = firstCol;
		saved.clear();
	}

	/**
	 * Writes every column as an attribute of the row element.
	 */
	public void setAsAttributeAll()
	{
		allAsAttributes = true;
	}

	/**
	 * Writes the column (1-based) as an attribute with the given name.
	 */
	public void setAsAttribute(int col, String name)
	{
		attribNames.put(col, name);
	}

	public void setRowName(String rowName)
	{
		this.rowName = rowName;
	}

	/**
	 * The number of rows read so far.
	 */
	public int getRowCount()
	{
		return rowCount;
	}

	/**
	 * build() stops when this many rows have been read in all (0: no limit).
	 */
	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}

	/**
	 * When set, the rows written are kept, and every build() writes all rows read
	 * so far; when not, build() writes only the rows it reads.
	 */
	public void setdoSav(boolean doSav)
	{
		this.doSav = doSav;
	}

	/**
	 * Reads rows until the end of the result set or the maximum row count and
	 * appends them to xml.
	 * @return false if the result set could not be read
	 */
	public boolean build(Xmls xml)
	{
		try
		{
			ResultSetMetaData meta = rs.getMetaData();
			int cols = meta.getColumnCount();
			Xmls rows = new Xmls();
			rows.clear();

			// rowCount is never reset, so maxRows counts rows across every build. The limit is
			// checked before rs.next(), so no row is read and lost once the limit is reached.
			while ((maxRows <= 0 || rowCount < maxRows) && rs.next())
			{
				rowCount++;
				// Attributes can only be added while the start tag is open, so attribute columns
				// are written before stEleClose and element columns after it.
				rows.stEleOpen(rowName);
				for (int c = firstCol; c <= cols; c++)
				{
					if (allAsAttributes || attribNames.containsKey(c))
						rows.attr(columnName(meta, c), nvl(rs.getString(c)));
				}
				rows.stEleClose();
				for (int c = firstCol; c <= cols; c++)
				{
					if (!allAsAttributes && !attribNames.containsKey(c))
						rows.totEle(columnName(meta, c), nvl(rs.getString(c)));
				}
				rows.endEle(rowName);
			}

			if (doSav)
			{
				// saved keeps growing with every build, so each call writes all the rows read so
				// far.
				saved.addContent(rows);
				xml.addContent(saved);
			}
			else
				xml.addContent(rows);
			return true;
		}
		catch (SQLException e)
		{
			Utils.logError(e);
			return false;
		}
	}

	private String columnName(ResultSetMetaData meta, int col) throws SQLException
	{
		String name = attribNames.get(col);
		// A name set with setAsAttribute wins; otherwise the column label is lower-cased, e.g.
		// "MEMNAME" gives "memname".
		return name != null ? name : meta.getColumnLabel(col).toLowerCase();
	}

	private static String nvl(String s)
	{
		// SQL NULL is written as an empty value.
		return s == null ? "" : s;
	}
}
