package jpos;

import java.sql.SQLException;

/**
 * A sales rep: the PERSON (PERIDX) recorded against a sale or a line, and the
 * MEMBER (MEMIDX) that person signs in as.
 */
public class SalesRep
{
    private long peridx = 0;
    private long memidx = 0;
    private String name = "";

    public SalesRep()
    {
    }

    public SalesRep(long peridx, StoreParams sParams)
    {
        setSalesRep(peridx, sParams);
    }

    /**
     * The sales rep of a signed-in user.
     */
    public SalesRep(User user)
    {
        peridx = user.getPeridx();
        memidx = user.getMemidx();
        name = user.getMemName();
        // Keeps the member name when there is no person or the person has no name.
        if (peridx > 0)
        {
            // Needs SP.sParams to be set already.
            String personName = loadName(SP.sParams);
            if (personName.length() > 0)
                name = personName;
        }
    }

    /**
     * Loads the person's name and member from PERSON.
     */
    public void setSalesRep(long peridx, StoreParams sParams)
    {
        this.peridx = peridx;
        // Reset first, so a person that is not found or a failed query leaves peridx set, memidx 0
        // and name empty.
        this.memidx = 0;
        this.name = "";
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT COALESCE(P.FIRSTNAME, ''), COALESCE(P.SURNAME, ''), P.MEMIDX FROM PERSON P WHERE P.PERIDX = ?", peridx))
        {
            if (sql.next())
            {
                // COALESCE keeps getString from returning null. Example: "Ann" and "" give "Ann",
                // with no trailing space.
                name = (sql.getString(1).trim() + " " + sql.getString(2).trim()).trim();
                memidx = sql.getLong(3);
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    private String loadName(StoreParams sParams)
    {
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT COALESCE(P.FIRSTNAME, ''), COALESCE(P.SURNAME, '') FROM PERSON P WHERE P.PERIDX = ?", peridx))
        {
            if (sql.next())
                return (sql.getString(1).trim() + " " + sql.getString(2).trim()).trim();
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        return "";
    }

    public long getPeridx()
    {
        return peridx;
    }

    public long getMemidx()
    {
        return memidx;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return true if the value is a sales rep with a person
     */
    public static boolean isSalesRepValid(Object salesRep)
    {
        // False for null, other types and reps with no person (peridx 0).
        return salesRep instanceof SalesRep && ((SalesRep) salesRep).getPeridx() > 0;
    }

    /** shown in the sales rep lists */
    public String toString()
    {
        return name;
    }

    public boolean equals(Object obj)
    {
        // Equal by peridx only, so all reps with no person are equal to each other. hashCode
        // matches.
        return obj instanceof SalesRep && ((SalesRep) obj).peridx == peridx;
    }

    public int hashCode()
    {
        return Long.hashCode(peridx);
    }
}
