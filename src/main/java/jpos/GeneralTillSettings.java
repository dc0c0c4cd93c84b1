/*
 * Keeps per-till text settings in GENERAL_TILL_SETTINGS, keyed by the upper-cased till name and
 * the setting enum's name. saveSettings updates the matching row and inserts one when none
 * matched. loadSettings returns the stored text, or an empty string when no row matches or the
 * read fails, so callers never get null.
 */
package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jpos.basscom.utils.Utils;

public class GeneralTillSettings {
	public enum SettingsType {EFTPOS}

	public static void saveSettings(SettingsType settingsType, String settings, Connection connection) {
		try {
			try(PreparedStatement stmtUpdate = connection.prepareStatement("UPDATE GENERAL_TILL_SETTINGS SET SETTINGS_VALUE = ? WHERE TILL_NAME = ? AND SETTINGS_KEY = ?")) {
				stmtUpdate.setString(1, settings);
				// The till name is upper-cased on both save and load, so lookups do not depend on
				// its case.
				stmtUpdate.setString(2, SP.sParams.tillnum.toUpperCase());
				stmtUpdate.setString(3, settingsType.toString());
				// No updated rows means no setting exists yet; the first EFTPOS save for till "t1"
				// inserts row T1/EFTPOS.
				if (stmtUpdate.executeUpdate() == 0) {
					try(PreparedStatement stmtInsert = connection.prepareStatement("INSERT INTO GENERAL_TILL_SETTINGS(SETTINGS_VALUE, TILL_NAME, SETTINGS_KEY) VALUES(?, ?, ?)")) {
						stmtInsert.setString(1, settings);
						stmtInsert.setString(2, SP.sParams.tillnum.toUpperCase());
						stmtInsert.setString(3, settingsType.toString());
						stmtInsert.executeUpdate();
					}
				}
			}	
		} catch (Exception e) {
			// Errors are logged and swallowed; the caller gets no sign that the save failed.
			PosUtils.logError(e);
		}
	}

	public static String loadSettings(SettingsType settingsType, Connection connection) {
	String settings = "";
	try {
		try (PreparedStatement select = connection.prepareStatement("SELECT SETTINGS_VALUE FROM GENERAL_TILL_SETTINGS WHERE TILL_NAME = ? AND SETTINGS_KEY = ?")) {
			select.setString(1, SP.sParams.tillnum.toUpperCase());
			select.setString(2, settingsType.toString());
			try (ResultSet result = select.executeQuery()) {
				if (result.next()) {
					// A null column value becomes an empty string.
					settings = StringUtils.nullToEmpty(result.getString(1));
				}
			}
		}
	} catch (SQLException e) {
		Utils.logError(e);
	}
	return settings;
}
}
