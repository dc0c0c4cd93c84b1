/*
 * Builds the reference groups for the person screen, keyed by display order. The system setting
 * lists the wanted groups and their flags, and the REFTBL query supplies the order and names for
 * those groups.
 */
package jpos.person;

import java.util.HashMap;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.SystemSettings;

public class PersonRefGrps extends HashMap<Integer, PersonRefGrp> {
	public PersonRefGrps() throws Exception{
		// get the reference groups to display on the person tab. 
		// the format of this variable is as follows:
		// "RGIDX,FLAG@" E.G. "2,3@1,1"

		HashMap<Long, Integer> paramGrps = new HashMap<Long, Integer>();
		String posPersonRefs = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.POS_PERSON_REFERENCES);
		// e.g 2,3@1,1
		if (posPersonRefs != null && posPersonRefs.length() > 0) {	
			String[] grps = posPersonRefs.split("@");
			if (grps != null && grps.length > 0) {
				for (int i = 0; i < grps.length; i++) {
					// Each entry must hold both an index and a flag separated by a comma.
					String[] vals = grps[i].split(",");
					paramGrps.put(PosUtils.longVal(vals[0]), PosUtils.IntegerVal(vals[1]));
				}
			}
		}
		
		try(SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT T.RG_ORD, T.RGIDX, G.S_NAME, G.L_NAME FROM REFTBL T, REFGRP G WHERE T.TBLIDX = 12 AND T.RGIDX = G.RGIDX ORDER BY T.RG_ORD")) {
			while (sql.next()) {
				// Groups that the query returns but the setting omits are skipped. A group in the
				// setting but not linked in REFTBL never appears.
				if (paramGrps.containsKey(sql.getLong(2))) {
					PersonRefGrp grp = new PersonRefGrp(sql.getLong(2), sql.getString(3), sql.getString(4));
					grp.setFlag(paramGrps.get(sql.getLong(2)));
					// Keyed by RG_ORD, so if two groups share an order, only the later row is
					// kept.
					put(sql.getInt(1), grp);
				}
			}
		}
	}
}
