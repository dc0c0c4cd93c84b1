/*
 * A combo box of Reference items, filled from the active REFCODE rows of one reference group, with
 * each row joined to its REFGRP group names and, if present, its BLOBTEXT text. The three-argument
 * constructor loads the items through populate, while the no-argument constructor leaves the box
 * empty. Lookups by rcidx scan the items in order and compare getIdx. setShowName switches the
 * displayed text of every loaded item between code and name.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RefCombo extends PosComboBox<Reference>{

    /**
     * fills the combo box with the contents of REFCODE from the db
     * according to a group and an extra where clause
     *
     * @param rgidx link to the group (REFGRP) of the reference code
     * @param extraWhere extra where clause
     * @param OrderBy order by clause, without the ORDER BY keywords
     */
    public RefCombo(long rgidx, String extraWhere, String OrderBy) {

        try {
            populate(rgidx, extraWhere, OrderBy);
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    public RefCombo() {
        super();
    }

    private void populate(long rgidx, String extra, String OrderBy) {

        if (extra != null && extra.trim().length() > 0) {
            // A clause that does not already start with AND gets the prefix, so "R.CODE <> 'X'"
            // becomes "AND R.CODE <> 'X'".
            if ( ! extra.trim().toUpperCase().startsWith("AND") ) {
                extra  = "AND " + extra.trim();
            }
        }
        // Only rgidx is bound as a parameter, and the extra clause and the order-by text are
        // joined into the SQL as given. A null or empty OrderBy leaves out the ORDER BY clause.
        try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                "SELECT R.RCIDX, R.CODE, R.NAME, R.LINKIDX, R.\"EXTEND\", B.BLOBTEXT, G.S_NAME, G.L_NAME"
                        + " FROM REFGRP G, REFCODE R LEFT JOIN BLOBTEXT B ON R.LINKIDX = B.BLOBIDX"
                        + " WHERE G.RGIDX = R.RGIDX AND R.RGIDX = ? AND R.\"ACTIVE\" = 1 "
                        + (extra == null ? "" : extra) + " "
                        + ((OrderBy == null || OrderBy.equals(""))?"":"ORDER BY " + OrderBy)
        )) {
            stmt.setLong(1, rgidx);
            try (ResultSet result = stmt.executeQuery() ) {
                while (result.next()) {
                    // The group index comes from the argument rather than the row, and LINKIDX is
                    // read as a long and then widened to the constructor's double parameter.
                    addItem(new Reference(result.getLong(1), rgidx, result.getString(2), result.getString(3),
                                          result.getLong(4), result.getString(5), result.getString(6),
                                          result.getString(7), result.getString(8)));
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    public void selectRcidx(long rcidx) {

        // Clearing the selection first means an rcidx that matches no item leaves nothing
        // selected.
        setSelectedIndex(-1);
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).getIdx() == rcidx) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public Reference getRef(long rcidx){
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).getIdx() == rcidx) {
                return getItemAt(i);
            }
        }
        // No match gives null here, while getCode returns an empty string instead.
        return null;
    }

    public String getCode(long rcidx){
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).getIdx() == rcidx) {
                return getItemAt(i).getCode();
            }
        }
        return "";
    }
    
    public void setShowName(boolean showName) {
        for (int i = 0; i < getItemCount(); i++) {
            // This changes only what each item's toString returns. Items added afterwards keep
            // their own setting.
            getItemAt(i).setShowName(showName);
        }
    }
}
