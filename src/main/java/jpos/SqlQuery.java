/*
 * Runs SQL queries and updates through JDBC. A SqlQuery runs its query in the constructor and
 * keeps the statement and result set. Its cursor and typed column reads pass straight to that
 * result set, and close releases both through PosUtils, so it fits try-with-resources. The static
 * executeUpdate methods run a statement and close it before returning the affected row count.
 * Query and update forms both accept bind values, which addBinds sets in order on a
 * PreparedStatement.
 */
package jpos;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class SqlQuery implements AutoCloseable {

	/**
	 * Holds a plain Statement or a PreparedStatement, depending on the constructor used; the
	 * result set comes from it, and close releases both.
	 */
	private Statement stmt;
	private ResultSet resultSet;

	public SqlQuery(Connection conn, String sql) throws SQLException {
		stmt = conn.createStatement();
		resultSet = stmt.executeQuery(sql);
	}

	/**
	 * A call with only a connection and SQL resolves to the two-argument constructor, because Java
	 * tries varargs overloads last; this one prepares the SQL and binds the values before
	 * executing.
	 */
	public SqlQuery(Connection conn, String sql, Object... binds) throws SQLException {
		stmt = conn.prepareStatement(sql);
		addBinds((PreparedStatement) stmt, binds);
		resultSet = ((PreparedStatement) stmt).executeQuery();
	}

	@Override
	public void close() {
		PosUtils.closeResultSet(resultSet);
		PosUtils.closeStatement(stmt);
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public String getString(int columnIndex) throws SQLException {
		return resultSet.getString(columnIndex);
	}

	public String getString(int columnIndex, String defaultValue) throws SQLException {
		return StringUtils.nullToValue(resultSet.getString(columnIndex), defaultValue);
	}

	public String getString(String columnLabel) throws SQLException {
		return resultSet.getString(columnLabel);
	}

	/**
	 * As in JDBC, an SQL NULL reads as 0 in the numeric getters and false in getBoolean, so
	 * callers cannot tell NULL from zero through these methods.
	 */
	public int getInt(int columnIndex) throws SQLException {
		return resultSet.getInt(columnIndex);
	}

	public int getInt(String columnLabel) throws SQLException {
		return resultSet.getInt(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		return resultSet.getLong(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return resultSet.getLong(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return resultSet.getDouble(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return resultSet.getDouble(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return resultSet.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return resultSet.getBoolean(columnLabel);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return resultSet.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return resultSet.getTimestamp(columnLabel);
	}

	/**
	 * The calendar supplies the time zone used to build the timestamp when the column stores none.
	 */
	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
		return resultSet.getTimestamp(columnIndex, calendar);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException {
		return resultSet.getTimestamp(columnLabel, calendar);
	}
	
	public Date getDate(int columnIndex) throws SQLException {
		return resultSet.getDate(columnIndex);
	}
	
	public Date getDate(String columnLabel) throws SQLException {
		return resultSet.getDate(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return resultSet.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return resultSet.getBytes(columnLabel);
	}

	public int getRow() throws SQLException {
		return resultSet.getRow();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return resultSet.getMetaData();
	}

	public static int executeUpdate(Connection con, String sql) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}
	
	public static int executeUpdate(Connection con, String sql, Object... binds) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			addBinds(stmt, binds);
			return stmt.executeUpdate();
		}
	}
	
	/**
	 * Bind positions are one-based: binds[0] goes to parameter 1 and binds[2] to parameter 3. A
	 * null value is sent as SQL NULL typed INTEGER; any other value goes through setObject,
	 * leaving the driver to map its Java type.
	 */
	private static void addBinds(PreparedStatement stmt, Object... binds) throws SQLException {
		for (int i = 0; i < binds.length; i++) {
			if (binds[i] == null) {
				stmt.setNull(i+1, Types.INTEGER);
			} else {
				stmt.setObject(i+1, binds[i]);
			}
		}
	}
}
