package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import jpos.basscom.utils.Utils;

/**
 * A till user: a MEMBER row (login name and password), the PERSON that is the
 * member's sales rep, and the rights of the member's groups (GRPMEM/GRPSEC).
 * A user with memidx -1 is not signed in.
 */
public class User
{
    private StoreParams sParams;
    private long memidx = -1;
    private long peridx = -1;
    private String memName = "";
    private String memFull = "";
    private String memPass = "";
    private boolean loginSec = false;
    private boolean fingerprintLogin = false;

    /**
     * A user that is not signed in.
     */
    public User(StoreParams sParams)
    {
        this.sParams = sParams;
    }

    /**
     * The member with the given index (for showing who did something); not
     * signed in, so no password is held.
     */
    public User(long memidx, StoreParams sParams)
    {
        this.sParams = sParams;
        if (load(memidx))
        {
            this.memidx = memidx;
            this.peridx = findPeridx(memidx);
        }
    }

    private boolean load(long pMemidx)
    {
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT MEMNAME, MEMFULL FROM MEMBER WHERE MEMIDX = ?", pMemidx))
        {
            if (sql.next())
            {
                memName = StringUtils.nullToEmpty(sql.getString(1)).trim();
                memFull = StringUtils.nullToEmpty(sql.getString(2)).trim();
                return true;
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        return false;
    }

    // The member's active person (preferring a sales rep): the sales rep recorded on transactions
    private long findPeridx(long pMemidx)
    {
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT PERIDX FROM PERSON WHERE MEMIDX = ? AND \"ACTIVE\" = 1 ORDER BY RETAIL_REP DESC, PERIDX", pMemidx))
        {
            if (sql.next())
                return sql.getLong(1);
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        return -1;
    }

    /**
     * Signs the user in. The member is looked up by name (any case, active
     * only); when checkPassword is set the password must match MEMBER.MEMPWD,
     * which holds Utils.encrypt of the upper-cased password. A fingerprint
     * login has been verified by the scanner, so it passes no password.
     * If the name and password are right the member is loaded (getMemidx() > -1)
     * even if it lacks read rights on secidx; then hasLoginSec() is false and
     * false is returned.
     * @return true if the user is signed in and may use the screen secidx
     */
    public boolean attemptLogin(String name, String password, long secidx, boolean checkPassword, boolean fingerprint)
    {
        invalidate();
        memName = StringUtils.nullToEmpty(name).trim();
        if (memName.length() == 0)
            return false;

        long foundMemidx = -1;
        String storedPwd = null;
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT MEMIDX, MEMNAME, MEMFULL, MEMPWD FROM MEMBER WHERE UPPER(MEMNAME) = ? AND \"ACTIVE\" = 1", memName.toUpperCase()))
        {
            if (sql.next())
            {
                foundMemidx = sql.getLong(1);
                memName = StringUtils.nullToEmpty(sql.getString(2)).trim();
                memFull = StringUtils.nullToEmpty(sql.getString(3)).trim();
                storedPwd = StringUtils.nullToEmpty(sql.getString(4)).trim();
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        if (foundMemidx == -1)
            return false;

        String typed = StringUtils.nullToEmpty(password);
        if (checkPassword && !Utils.encrypt(typed.toUpperCase()).equals(storedPwd))
            return false;

        memidx = foundMemidx;
        memPass = typed;
        fingerprintLogin = fingerprint;
        peridx = findPeridx(memidx);
        loginSec = Security.hasSecurity(secidx, memidx, Security.READ);
        return loginSec;
    }

    /**
     * Signs the user out. The member name is kept, so the sign in box can
     * offer it again.
     */
    public void invalidate()
    {
        memidx = -1;
        peridx = -1;
        memFull = "";
        memPass = "";
        loginSec = false;
        fingerprintLogin = false;
    }

    public long getMemidx()
    {
        return memidx;
    }

    public long getPeridx()
    {
        return peridx;
    }

    /**
     * The MEMBER.MEMNAME the user signs in with.
     */
    public String getMemName()
    {
        return memName;
    }

    /**
     * The password typed at sign in.
     */
    public String getMemPass()
    {
        return memPass;
    }

    /**
     * The name shown for the user: the member's full name, or the sign in name
     * when it has none.
     */
    public String getLoginName()
    {
        return memFull.length() > 0 ? memFull : memName;
    }

    public boolean isFingerprintLogin()
    {
        return fingerprintLogin;
    }

    /**
     * True if the last sign in found read rights on the screen it was made for.
     */
    public boolean hasLoginSec()
    {
        return loginSec;
    }

    /**
     * Training users are listed (comma separated memidxs, before the first
     * \u0003) in the TRAINING_USERS system parameter.
     */
    public boolean isTraningUser()
    {
        String users = StringUtils.nullToEmpty(sParams.trainUsers);
        if (memidx < 0 || users.indexOf("\u0003") < 0)
            return false;
        StringTokenizer toks = new StringTokenizer(users.substring(0, users.indexOf("\u0003")), ",");
        while (toks.hasMoreTokens())
        {
            if (PosUtils.longVal(toks.nextToken()) == memidx)
                return true;
        }
        return false;
    }

    // ========== Security ==========

    /**
     * READ, ADD, EDIT and DELETE rights of the user's groups on a feature.
     */
    public boolean[] getSecurity(long secidx)
    {
        return Security.getSecurity(secidx, memidx);
    }

    public boolean hasSecurity(long secidx, int secLevel)
    {
        return Security.hasSecurity(secidx, memidx, secLevel);
    }

    /**
     * As Security.hasSecurity: when the user lacks the right and it is
     * overridable, another user may authorise it.
     */
    public boolean hasSecurity(PosFrame parent, long secidx, int secLevel, boolean overridable, Security.OverrideUser overrideUser)
    {
        return Security.hasSecurity(parent, secidx, memidx, secLevel, overridable, overrideUser);
    }

    // ========== Clock on / off (MEMBER_CLOCK) ==========

    /**
     * True if the user has clocked on and not yet clocked off.
     */
    public boolean clockedOn()
    {
        if (memidx < 0)
            return false;
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT 1 FROM MEMBER_CLOCK WHERE MEMIDX = ? AND CLOCK_OFF IS NULL", memidx))
        {
            return sql.next();
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        return false;
    }

    /**
     * A signed in user must clock on before working if not clocked on yet.
     */
    public boolean requireClockOn()
    {
        return memidx > -1 && !clockedOn();
    }

    public void clockOn(String notes, boolean fingerprint)
    {
        try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO MEMBER_CLOCK (CLOCKIDX, MEMIDX, WIDX, TILL_NUMBER, CLOCK_ON, CLOCK_ON_NOTES, CLOCK_ON_FINGERPRINT) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?)"))
        {
            stmt.setLong(1, sParams.nextVal("XMEMBER_CLOCK"));
            stmt.setLong(2, memidx);
            stmt.setLong(3, sParams.getStoreIdx());
            stmt.setString(4, sParams.tillnum);
            stmt.setString(5, notes);
            stmt.setInt(6, fingerprint ? 1 : 0);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    public void clockOff(String notes, boolean fingerprint)
    {
        try (PreparedStatement stmt = sParams.conn.prepareStatement("UPDATE MEMBER_CLOCK SET CLOCK_OFF = CURRENT_TIMESTAMP, CLOCK_OFF_NOTES = ?, CLOCK_OFF_FINGERPRINT = ?, CLOCK_OFF_TILL_NUMBER = ? WHERE MEMIDX = ? AND CLOCK_OFF IS NULL"))
        {
            stmt.setString(1, notes);
            stmt.setInt(2, fingerprint ? 1 : 0);
            stmt.setString(3, sParams.tillnum);
            stmt.setLong(4, memidx);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }
}
