package jpos.basscom;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * SqlSel is class which facilitates a select statement. It is
 * expected that all tests have been performed by the user and
 * that empty tests have parameters which always allow true to
 * be evaluated in the where.  The equals method for StringBuffer
 * must always be used to properly compare StringBuffer objects.
 * StringBuffer were used because they can be passed by reference
 * as objects, where strings are immutable and can’t, without
 * creating a composite object which returns a reference to a StringBuffer,
 * which seems unnecessary if the ability to be passed objects by
 * reference isn’t critical.
 */
public class SqlSel
{
    private Connection con;
    private Statement stmt;
    private PreparedStatement pStmt;
    private ResultSet result;
    private ResultSetMetaData metaData;
    private StringBuffer sqlStatement;
    /**
     * These clause buffers feed getSelect only when sqlStatement is null. Blank clauses are left
     * out.
     */
    private StringBuffer select = new StringBuffer();
    private StringBuffer from = new StringBuffer();
    private StringBuffer where = new StringBuffer();
    private StringBuffer groupBy = new StringBuffer();
    private StringBuffer having = new StringBuffer();
    private StringBuffer orderBy = new StringBuffer();
    /**
     * Element i of into receives column i + 1 of each row, so the order of appendInto calls must
     * match the select list.
     */
    private Vector<Object> into = new Vector<Object>(20, 10);

    public SqlSel(Connection con, String sqlStatement)
    {
        this.con = con;
        // A statement set here makes getSelect return it verbatim and bypass the clause buffers.
        this.sqlStatement = new StringBuffer(sqlStatement);
    }

    /*
     * Automatically appends into with write without check.
     */
    public void appendInto(Object into)
    {
        // There is no check against column count or type here; a mismatch only surfaces in next().
        this.into.addElement(into);
    }

    /**
     * Method Name: getSelect
     * Return select statement.
     */
    public String getSelect()
    {
        if (sqlStatement != null)
            return (sqlStatement.toString());
        //need to evaluate all tests
        StringBuffer sel = new StringBuffer("Select " + select +
                                           "\r\n" +
                                           "from " + from);
        // Each clause is added only when non-empty, on its own CRLF-separated line, in SQL clause
        // order.
        if (!where.toString().equals(""))
        {
            sel.append("\r\n" +
                       "where " + where);
        }
        if (!groupBy.toString().equals(""))
        {
            sel.append("\r\n" +
                       "group by " + groupBy);
        }
        if (!having.toString().equals(""))
        {
            sel.append("\r\n" +
                       "having " + having);
        }
        if (!orderBy.toString().equals(""))
        {
            sel.append("\r\n" +
                       "order by " + orderBy);
        }
        return (sel.toString());
    }
    
    /**
     * Method Name: execute
     * Execute select statement.
     */
    public void execute() throws SQLException
    {
        try
        {
            if (pStmt == null)
            {
                if (con == null)
                    throw new SQLException("Connection is null\r\n");
                try
                {
                    // The previous statement is closed before it is replaced, so repeated execute
                    // calls do not leave statements open. Close failures are ignored so they
                    // cannot hide the query itself.
                    if (stmt != null)
                        stmt.close();
                }
                catch (SQLException e)
                {
                }
                stmt = con.createStatement();
                stmt.execute(getSelect());
                try
                {
                    if (result != null)
                        result.close();
                }
                catch (SQLException e)
                {
                }
                // This is null when the statement produced an update count instead of rows, which
                // is handled just below.
                result = stmt.getResultSet();
            }
            else
            {
                pStmt.execute();
                try
                {
                    if (result != null)
                        result.close();
                }
                catch (SQLException e)
                {
                }
                result = pStmt.getResultSet();
            }
            if (result == null)
                throw new SQLException("result null error\r\n");
            metaData = result.getMetaData();
        }
        catch (SQLException e)
        {
            // Every failure is rethrown with the SQL text and stack trace in the message. The
            // original exception is not attached as the cause.
            throw new SQLException("Select execute error\r\n" + getSelect() + "\r\n" + e.getMessage() + AXGen.getStackTrace(e));
        }
    }

    /**
     * Method Name: next
     * Move to the next record in the result set. Sets the into objects during the process.
     * @return true if there is an additional record
     */
    public boolean next() throws SQLException
    {
        return next(0);
    }
    
    /**
     * Method Name: next
     * Move to the next record in the result set. Sets the into objects during the process.
     * @param elem unused
     * @return true if there is an additional record
     */
    @SuppressWarnings("empty-statement")
    public boolean next(int elem) throws SQLException
    {
        Object intoObj = null;
        int type = 0;
        int loop;

        // The first call to next runs the query, and after close() it runs again from the first
        // row.
        if (result == null)
            execute();
        try
        {
            if (!result.next())
                return (false);
            // Only into.size() columns are read. More targets than columns makes getColumnType
            // throw.
            for (loop = 0; loop < into.size(); loop++)
            {
                type = metaData.getColumnType(loop + 1);
                intoObj = into.elementAt(loop);
                if (intoObj instanceof StringBuffer)
                {
                    String s = result.getString(loop + 1);
                    StringBuffer sb = ((StringBuffer)into.elementAt(loop));
                    // The buffer is cleared first, so SQL NULL leaves it empty rather than holding
                    // the previous row's text.
                    sb.delete(0, sb.length());
                    if (s != null)
                        sb.append(s);
                }
                else if (intoObj instanceof IntBuffer)
                {
                    IntBuffer ib = (IntBuffer)into.elementAt(loop);
                    ib.setValue(result.getInt(loop + 1));
                    // wasNull must be checked right after the get, before any other column is
                    // read.
                    if (result.wasNull())
                        ib.setValue();
                }
                else if (intoObj instanceof LongBuffer)
                {
                    LongBuffer lb = (LongBuffer)into.elementAt(loop);
                    // Date and time columns arrive as epoch milliseconds. When the timestamp is
                    // null, the old value stays until wasNull resets it below.
                    if (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIME)
                    {
                        Timestamp ts = result.getTimestamp(loop + 1);
                        if (ts != null)
                            lb.setValue(ts.getTime());
                    }
                    else
                        lb.setValue(result.getLong(loop + 1));
                    if (result.wasNull())
                        lb.setValue();
                }
                else if (intoObj instanceof DecBuffer)
                {
                    DecBuffer db = (DecBuffer)into.elementAt(loop);
                    db.setValue(result.getDouble(loop + 1));
                    if (result.wasNull())
                        db.setValue();
                }
                else if (intoObj instanceof DateBuffer)
                {
                    DateBuffer db = (DateBuffer)into.elementAt(loop);
                    db.setValue(result.getDate(loop + 1));
                    if (result.wasNull())
                        db.setValue();
                }
                else
                {
                    // Unsupported target types are reported and skipped, and the row still counts
                    // as read.
                    System.out.println("Mismatched types. SQL Type:" + AXGen.sqlTypeToDesc(type) + "!");
                    System.out.println(" into Class:" + into.elementAt(loop).getClass().getName() + "!");
                }
            }
            return (true);
        }
        catch (SQLException e)
        {
            throw new SQLException("Select next error\r\nType:(" + type + ")" + AXGen.sqlTypeToDesc(type) + "\r\n" + getSelect() + "\r\n" + e.getMessage() + AXGen.getStackTrace(e));
        }
        catch (Exception e)
        {
            // Failures that are not SQL errors, such as a failed cast, are also rethrown as
            // SQLException.
            throw new SQLException("Select next exception error\r\n" + getSelect() + "\r\n" + e.getMessage() + AXGen.getStackTrace(e));
        }
    }

    /**
     * Method Name: close
     * Close result set and statements.
     */
    public void close()
    {
        try
        {
            // Each resource is closed in its own try, so one failure does not stop the rest. The
            // Connection is left open for its owner.
            if (result != null)
                result.close();
        }
        catch (SQLException e)
        {
        }
        try
        {
            if (pStmt != null)
                pStmt.close();
        }
        catch (SQLException e)
        {
        }
        try
        {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException e)
        {
        }
        // These are cleared so that a later next() executes the query again.
        metaData = null;
        result = null;
        pStmt = null;
        stmt = null;
    }

    /**
     * This is last-resort cleanup when the object is collected without close() having been called.
     */
    public void finalize() throws SQLException, Throwable
    {
        close();
        super.finalize();
    }

}
