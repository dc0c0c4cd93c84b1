/*
 * Static helpers that read person data from JDOM XML elements and compare it with the local PERSON
 * table. Names come from attributes, and phone and email entries come from phonenum children under
 * locn, matched by PhoneType's numeric phonetyidx. The database checks use the shared connection
 * in SP.sParams, log failures instead of throwing, and return false.
 */
package jpos.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;

import org.jdom.Element;

public class PersonUtils {
	public enum PhoneType {
		MAIN(154L), EMAIL(159L), WORK(536L), OTHER(631L);
		private long databaseValue;

		private PhoneType(long databaseValue) {
			this.databaseValue = databaseValue;
		}

		public long getDatabaseValue() {
			return databaseValue;
		}

		public static PhoneType getPhoneType(String databaseValue) {
			return getPhoneType(PosUtils.longVal(databaseValue));
		}

		/**
		 * Searches the constants one by one and returns null when none has the value, so callers
		 * must handle null.
		 */
		public static PhoneType getPhoneType(long databaseValue) {
			for (PhoneType p : PhoneType.values()) {
				if (p.databaseValue == databaseValue) {
					return p;
				}
			}
			return null;
		}
	}

	public static EmailStatus getEmailStatus(Element email) {
		// A missing or empty email_state counts as ASSUMED_OK; otherwise the number is narrowed to
		// int and mapped by EmailStatus.
		if (StringUtils.isNullOrEmpty(XMLUtils.getValue(email, "email_state"))) {
			return EmailStatus.ASSUMED_OK;
		}
		return EmailStatus.getStateFromInt((int) XMLUtils.getLongValue(email, "email_state"));
	}

	public static EmailStatus getEmailStatusFromPerson(Element person) {
		Element email = getPhone(person, PhoneType.EMAIL);
		if (email == null) {
			return EmailStatus.ASSUMED_OK;
		}
		return getEmailStatus(email);
	}

	/*
	 * builds "title firstname surname" from a person element's attributes
	 */
	public static String getPerName(Element person) {
		// Each part that is present is added after a space, and the result is trimmed. With only
		// firstname "Ann" and surname "Lee" the result is "Ann Lee", and with no parts it is "".
		String retVal = "";
		if (person.getAttribute("title") != null) {
			retVal = StringUtils.nullToEmpty(person.getAttribute("title").getValue());
		}
		if (person.getAttribute("firstname") != null) {
			retVal += " " + StringUtils.nullToEmpty(person.getAttribute("firstname").getValue());
		}
		if (person.getAttribute("surname") != null) {
			retVal += " " + StringUtils.nullToEmpty(person.getAttribute("surname").getValue());
		}
		return retVal.trim();
	}
	
	public static String getPerSurname(Element person) {
		String retVal = "";
		if (person.getAttribute("surname") != null) {
			retVal = StringUtils.nullToEmpty(person.getAttribute("surname").getValue());
		}
		return retVal.trim();
	}

	public static String getPerFirstname(Element person) {
		String retVal = "";
		if (person.getAttribute("firstname") != null) {
			retVal = StringUtils.nullToEmpty(person.getAttribute("firstname").getValue());
		}
		return retVal.trim();
	}

	public static String getPhoneNum(Element person, PhoneType phoneType) {
		Element e = getPhone(person, phoneType);
		if (e != null) {
			return e.getText();
		}
		return "";
	}

	public static Element getPhone(Element person, PhoneType phoneType) {
		try {
			if (person.getChild("locn") != null) {
				List<?> phonenums = person.getChild("locn").getChildren("phonenum");
				for (int i = 0; i < phonenums.size(); i++) {
					// Compares the attribute text with the database value as a string, so "154"
					// matches MAIN but "0154" would not, and the first match wins. Any exception,
					// such as one from a phonenum without phonetyidx, makes the whole lookup
					// return null.
					if (((Element) phonenums.get(i)).getAttribute("phonetyidx").getValue()
							.equals(String.valueOf(phoneType.getDatabaseValue()))) {
						return (Element) phonenums.get(i);
					}
				}
				return null;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean checkPersonExistsLocally(long peridx) {
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT 1 FROM PERSON WHERE PERIDX = ?")) {
			stmt.setLong(1, peridx);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					// the PERIDX does exist
					return true;
				} else {
					// the PERIDX does not exist
					return false;
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return false;
	}

	/*
	 * compare a person element with our local database to determine if out of date
	 */
	public static boolean isLocalPersonOutOfDate(Element person) {

		String perIdx = XMLUtils.getValue(person, "peridx");
		if (perIdx.isEmpty()) {
			// no peridx to compare by
			return false;
		}

		String updt = XMLUtils.getValue(person, "updt");
		if (updt.isEmpty()) {
			// person doesn't have updt, treat local person as out of date
			return true;
		}

		// A row is found only when the local UPDT is at or after the incoming updt, and a NULL
		// UPDT is treated as the earliest date through COALESCE. No row, which includes a person
		// absent locally, means the local copy is out of date. Query errors are logged and
		// reported as not out of date.
		try (SqlQuery qry = new SqlQuery(SP.sParams.conn,
				"SELECT 1 FROM PERSON P WHERE P.PERIDX = ? AND COALESCE(P.UPDT, CAST('1900-01-01' AS TIMESTAMP)) >= CAST(? AS TIMESTAMP)",
				perIdx, updt)) {
			return !qry.next();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return false;
	}
}
