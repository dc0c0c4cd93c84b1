/*
 * A value object for one reference code, holding its index, group index, code, name, extend text,
 * link index, linked blob text and group short and long names. Some constructors take these values
 * directly. Others look the row up by rcidx or by group and code, either through the shared
 * connection SP.sParams.conn or a given one. A lookup that finds no row, or that fails with a
 * logged SQLException, leaves the fields unset. showName decides whether toString gives the name
 * or the code.
 */
package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Reference {

    /**
     * code starts as "" but name starts as null, and getName and getCode both turn null into "".
     */
    private String name, code = "";
    /**
     * -1 marks an unknown index. rpcidx is set only by the four-argument name/code constructor.
     */
    private long rcidx = -1, rpcidx = -1;
    private long rgidx;
    private String grpSName, grpLName;
    private String extend;
    private String blobText;
    private double linkidx;
    /**
     * false makes toString return the code, which is the default display.
     */
    private boolean showName = false;

    public Reference(String pname, String pcode, long prcidx, long prgidx, String pextend,
            double plinkidx) {

        name = pname;
        code = pcode;
        rcidx = prcidx;
        rgidx = prgidx;
        extend = pextend;
        linkidx = plinkidx;
    }

    public Reference(long prcidx, long prgidx, String pcode, String pname,
            double plinkidx, String pextend, String pblobText, String pGrpSName, String pGrpLName) {

        name = pname;
        code = pcode;
        rcidx = prcidx;
        rgidx = prgidx;
        extend = pextend;
        linkidx = plinkidx;
        blobText = pblobText;
        grpSName = pGrpSName;
        grpLName = pGrpLName;
    }

    /**
     * Chains to the shared connection and excludes inactive rows.
     */
    public Reference(long prcidx) {
        this(prcidx, false);
    }

    public Reference(long prcidx, Connection db) {
        this(prcidx, false, db);
    }

    public Reference(long prcidx, boolean includeInactive) {
        this(prcidx, includeInactive, SP.sParams.conn);
    }
    
    public Reference(long prcidx, boolean includeInactive, Connection db) {

        // rcidx is set before the query, so it is kept even when no row is found.
        rcidx = prcidx;
        // Without includeInactive, rows whose ACTIVE column is not 1 are treated as missing.
        String extra = includeInactive ? "" : " AND R.\"ACTIVE\" = 1 ";
        try (
            PreparedStatement stmt = db.prepareStatement(
                    "SELECT CODE, NAME, LINKIDX, \"EXTEND\", BLOBTEXT, R.RGIDX, G.S_NAME, G.L_NAME "
                            +" FROM REFGRP G, REFCODE R LEFT JOIN BLOBTEXT B ON R.LINKIDX = B.BLOBIDX"
                            +" WHERE G.RGIDX = R.RGIDX AND R.RCIDX = ? "
                            + extra)) {
            stmt.setLong(1, rcidx);
            try (ResultSet result = stmt.executeQuery()) {
                // Only the first row is read. With no row, name and group names stay null and
                // rgidx stays 0.
                if (result.next()) {
                    code = result.getString(1);
                    name = result.getString(2);
                    linkidx = result.getDouble(3);
                    extend = result.getString(4);
                    blobText = result.getString(5);
                    rgidx = result.getLong(6);
                    grpSName = result.getString(7);
                    grpLName = result.getString(8);
                }
            }
        } catch (SQLException ex) {
            PosUtils.logError(ex);
        }
    }

    /**
     * This lookup does not join REFGRP, so grpSName and grpLName stay null. rcidx stays -1 when no
     * active row matches the group and code.
     */
    public Reference(long prgidx, String pcode, boolean includeInactive) {

        String extra = includeInactive ? "" : " AND R.\"ACTIVE\" = 1 ";
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                "SELECT R.RCIDX, R.NAME, R.LINKIDX, R.\"EXTEND\", R.RGIDX, B.BLOBTEXT FROM REFCODE R "
                        + "LEFT JOIN BLOBTEXT B ON R.LINKIDX = B.BLOBIDX WHERE R.RGIDX = ? AND R.CODE = ? " + extra)
        ) {
            stmt.setLong(1, prgidx);
            stmt.setString(2, pcode);
            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    rcidx = result.getLong(1);
                    // The code comes from the argument, which is equal to the matched column.
                    code = pcode;
                    name = result.getString(2);
                    linkidx = result.getDouble(3);
                    extend = result.getString(4);
                    rgidx = result.getLong(5);
                    blobText = result.getString(6);
                }
            }
        } catch (SQLException ex) {
            PosUtils.logError(ex);
        }
    }

    public Reference(String pname, String pcode, long prcidx) {

        name = pname;
        code = pcode;
        rcidx = prcidx;
    }

    public Reference(String pname, String pcode, long prcidx, long prpcidx) {

        name = pname;
        code = pcode;
        rcidx = prcidx;
        rpcidx = prpcidx;
    }

    @Override
    public String toString() {

        // Returns the raw field, so it can be null when the chosen field was never loaded.
        return showName ? name : code;
    }

    public String getExtend() {
        // Unlike getName and getCode, this passes null through.
        return extend;
    }

    public String getName() {
        return StringUtils.nullToEmpty(name);
    }

    public String getCode() {
        return StringUtils.nullToEmpty(code);
    }

    public long getIdx() {
        return rcidx;
    }

    public long getParentIdx() {
        return rpcidx;
    }

    public String getBlobText() {
        return blobText;
    }

    public String getGroupName() {
        // Set only by the constructors that join REFGRP, and null otherwise.
        return this.grpLName;
    }

    public String getGroupCode() {
        return this.grpSName;
    }

    public long getGroupIdx() {
        // 0 when no lookup filled it and no constructor set it.
        return this.rgidx;
    }
    
    public void setShowName(boolean showName) {
        this.showName = showName;
    }
    
    public boolean getShowName() {
        return this.showName;
    }

    public double getLinkidx() {
        return linkidx;
    }
}
