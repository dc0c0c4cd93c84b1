/*
 * Loads the active reference-code rows of group 444 as DeliveryMethod objects, sorted by
 * DeliveryMethod's ordering. deliveryMethodsExist separately checks whether any such rows exist.
 */
package jpos.custorder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class DeliveryMethods extends Vector<DeliveryMethod> {


    public DeliveryMethods() {
        try (
                SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT RCIDX, CODE, NAME, EXTEND FROM REFCODE WHERE RGIDX = 444 AND \"ACTIVE\" = 1")) {
            while (sql.next()) {
                add(new DeliveryMethod(sql.getLong("RCIDX"), sql.getString("CODE"), sql.getString("NAME"), sql.getString("EXTEND")));
            }
            // Sorting here hands every consumer the list with default methods first, then
            // ascending price.
            Collections.sort(this);

        } catch (SQLException s) {
            // A database error is logged and keeps whatever rows were added before it; if the
            // error comes inside the loop, the list is left unsorted.
            PosUtils.logError(s);
        }

    }

    public static boolean deliveryMethodsExist() {
        try (
                SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) FROM REFCODE WHERE RGIDX = 444 AND \"ACTIVE\" = 1")) {
            // Returns false when the count is zero, when the query yields no row, or when a
            // database error occurs.
            if (sql.next()) {
                return sql.getInt(1) > 0;
            }
        } catch (SQLException s) {
            PosUtils.logError(s);
        }
        return false;
    }

}
