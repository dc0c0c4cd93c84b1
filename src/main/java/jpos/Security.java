package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Security {
	// Magic numbers
	public final static int READ = 0;
	public final static int ADD = 1;
	public final static int EDIT = 2;
	public final static int DELETE = 3;

	public final static int SALES = 11102;
	public final static int TRANSFERS = 11103;
	public final static int STAFF_SETUP = 11104;
	public final static int LOYALTY = 11106;
	public final static int EXPENSE_TRANS = 1043;
	public final static int DEBTOR_SALE = 11112;
	public final static int EOD_SHOW_TILL_VAR = 11116;
	public final static int OVERRIDE_PRICE = 11117;
	public final static int RECEIPT_ALL = 11118;
	public final static int STOCK_ENQUIRY = 11119;
	public final static int STOCK_TAKE = 11120;
	public final static int CLOCK_OFF_ALL = 11121;
	public final static int MANAGER_DISCOUNT = 11122;
	public final static int TILL_BALANCE = 11123;
	public final static int REPRINT = 11124;
	public final static int RESERVATIONS = 11126;
	public final static int OVERRIDE_FLOOR = 11127;
	public final static int OVERRIDE_CHANGE = 11128;
	public final static int OVERRIDE_LAYBYFEE = 11129;
	public final static int OPEN_TILL = 11130;
	public final static int CHANGE_LAYBY_DATES = 11131;
	public final static int TRANSFER_SEARCH = 11132;
	public final static int KIT_ENTRY = 11133;
	public final static int EFT = 11134;
	public final static int PROCESS_HELD = 2084;
	public final static int SPECIAL_ORDERS = 11135;
	public final static int OVERRIDE_CREDIT_LIMIT = 11136;
	public final static int OVERRIDE_CREDIT_DAYS = 11137;
	public final static int REDUCE_DEPOSIT_VALUE = 11138;
	public final static int RETURN_TO_SUPPLIER = 11139;
	public final static int ADHOC_RECEIPTS = 11140;
	public final static int FINGERPRINT_LOGIN = 11141;
	public final static int PURCH_ORDERS_SEARCH = 11147;
	public final static int CHANGE_ORIG_SALES_REP = 11148;
	public final static int ACCOUNT_BALANCE = 11149;
	public final static int SEARCH_INCOMING_TRANSFER_REQ = 11150;
	public final static int ACCESS_HISTORY_ALL_STORES = 11151;
	public final static int BUDGETS = 11152;
	public final static int TRANSFER_REQUESTS = 11153;
	public final static int RECEIPT_ITEMS_NOT_ON_PURCHASE_ORDER = 11154;
	public final static int RECEIPT_ITEMS_NOT_ON_TRANSFER = 12606;
	public final static int GIFT_VOUCHER_BALANCE_ENQUIRY = 11155;
	public final static int CUST_ORDERS = 11156;
	public final static int CANCEL_TRANSFERS = 11157;
	public final static int CREDIT_NOTE_ENQUIRY = 11158;
	public final static int OVER_RECEIPT_STOCK = 11159;
	public final static int POS_PERSON_MAINTENANCE = 11160;
	public final static int QUICK_RECEIPTS = 11161;
	public final static int TURN_OFF_PROMOTIONS = 11162;
	public final static int REPRINT_CREDIT_NOTES = 11163;
	public final static int STOCK_ADJUSTMENT = 11164;
	public final static int MANAGER_LOYALTY = 11165;
	public final static int MODIFY_TAX_EXEMPTION_STATUS = 11166;
	public final static int DISABLE_TAX_LOOKUP = 11167;
	public final static int CREATE_FLOOR_TO_DOOR_ORDERS = 11170;
	public final static int SHOW_TRANS_PENDING_IN_STK_ENQUIRY = 11171;
	public final static int OVERRIDE_SLA_DESPATCH_PREVENTION = 11172;
	public final static int ALLOW_MANUAL_PACKING_OF_CUST_ORDERS = 11173;
	public final static int REMOVE_TAX = 11175;
	public final static int PROCESS_DOCKET_PRESENT_RETURNS = 11183;
	public final static int PROCESS_NON_DOCKET_RETURNS = 11184;
	public final static int PARTIAL_DESPATCH_FROM_STORE = 2781;
	public final static int CHANGE_PERSON_ON_EXISTING_TRANSACTION = 12625;
	public final static int VIEW_PLANNED_TRANSFERS = 2786;
	public final static int RETAIL_REWARDS = 2783;
	public final static int ALLOW_PICKUP_ORDER_REASSIGNMENT = 11177;
	public final static int REASSIGN_PARTIALLY_PACKED_PICKUP_ORDER = 11178;
	public final static int REWARDS_HISTORY_ADJUSTMENT = 11179;
	public final static int AP21_INSIGHT = 11180;
	public final static int REWARDS_ASSIGNMENT = 11181;
	public final static int ALLOW_OVER_TRANSFER_FOR_TRANSFER_OUT = 12641;

	/**
	 * Returns {read, add, edit, delete} for the member on one feature. A right is granted if any
	 * of the member's groups grants it. On any error every entry stays false, so access is denied.
	 */
	static public boolean[] getSecurity (long secidx, long memidx) {
		boolean[] security = {false, false, false, false};

		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT DISTINCT GS.\"READ\", GS.\"WRITE\", GS.EDIT, GS.DEL FROM GRPSEC GS, GRPMEM GM WHERE GM.MEMIDX = ? AND GM.GRPIDX = GS.GRPIDX AND GS.SECIDX = ? ORDER BY GS.\"READ\" DESC, GS.\"WRITE\" DESC, GS.EDIT DESC, GS.DEL DESC")) {
			stmt.setLong(1, memidx);
			stmt.setLong(2, secidx);
			try (ResultSet result = stmt.executeQuery()) {
				// Stops early once all four rights are true, because later rows cannot turn a
				// right off.
				while (result.next() && !(security[0] && security[1] && security[2] && security[3])) {
					// Each flag is only ever set from false to true, which ORs the rights across
					// all rows.
					if (!security[0])
						security[0] = PosUtils.booleanVal(result.getString(1));
					if (!security[1])
						security[1] = PosUtils.booleanVal(result.getString(2));
					if (!security[2])
						security[2] = PosUtils.booleanVal(result.getString(3));
					if (!security[3])
						security[3] = PosUtils.booleanVal(result.getString(4));
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		return security;
	}

	public static boolean hasSecurity(PosFrame parent, long secidx, long memidx, int secLevel, boolean overridable) {
		return hasSecurity(parent, secidx, memidx, secLevel, overridable, null);
	}

	/**
	 * Check to see if the user has access to the requested feature.
	 * If the user is not allowed to perform the requested feature, and the feature is overridable,
	 * prompt for ANOTHER user and access and if that users effective rights allow access, then the
	 * original user will have access to the requested feature.
	 * A log entry of the override will be written to the SECURITY_OVERRIDE_LOG table
	 * @param parent The parent of the security override dialog
	 * @param secidx The security feature index
	 * @param memidx The member index of the logged-in user
	 * @param secLevel The level of access requested - will also be used when verifying override user
	 * @param overridable Can this feature be overridden
	 * @param overrideUser An object that will hold the verified override user if there was one. Left unchanged if the original user has access
	 * @return true if the original user has access to the requested feature
	 *  			alternatively when the overridable is true and the original user does not have access
	 *  			if a user is prompted and that user has access, true will be returned AND the overrideUser
	 *  			object will hold information about the over-riding user
	 */
	public static boolean hasSecurity(PosFrame parent, long secidx, long memidx, int secLevel, boolean overridable, OverrideUser overrideUser) {
		// If the logged-in user already has access, overrideUser is left untouched and no override
		// is logged.
		if (hasSecurity(secidx, memidx, secLevel))
			return true;

		if (!overridable)
			return false;

		// Keeps prompting until a user with enough rights is validated or the dialog returns no
		// user. A refused user gets a message and another prompt.
		while (true) { // Loop needed if security level not achieved
			DlgSecurityOverride securityOverrideDialog = null;
			try {
				securityOverrideDialog = new DlgSecurityOverride(parent);
				// A null validated user ends the override attempt with access denied.
				if (securityOverrideDialog.getValidatedUser() == null)
					return false;

				long overrideMemidx = securityOverrideDialog.getValidatedUser().getMemidx();
				// The override user is checked at the same secLevel as the original request.
				if (hasSecurity(secidx, overrideMemidx, secLevel)) {
					// The log is written before access is granted. A failed insert is only logged
					// and does not block the override.
					logSecurityOverride(memidx, overrideMemidx, secidx);
					if (overrideUser != null)
						overrideUser.setOverrideUser(secidx, secLevel, securityOverrideDialog.getValidatedUser());
					return true;
				} else
					DlgMessage.showMessage(parent, StoreParams.res.getString("no_security"), StoreParams.res.getString("Security_Override"), -1, 0);
			} finally {
				// Runs on every path, including the returns inside the loop, so each prompt's
				// dialog is disposed.
				if (securityOverrideDialog != null)
					securityOverrideDialog.dispose();
			}
		}
	}
	
	// Class needed to be able to pass back the user that did the security override along with details
	public static class OverrideUser {
		private User user;
		private long securityIdx;
		private int securityLevel;

		public User getUser() {
			return this.user;
		}

		public long getSecurityIdx() {
			return securityIdx;
		}

		public int getSecurityLevel() {
			return securityLevel;
		}
		
		private void setOverrideUser(long secIdx, int secLevel, User user) {
			this.securityIdx = secIdx;
			this.securityLevel = secLevel;
			this.user = user;
		}
	}

	public static boolean hasSecurity(long secidx, long memidx, int secLevel) {
		// Rejecting out-of-range levels here means the switch always sets column, so the query
		// below never contains "null".
		if (secLevel < 0 || secLevel > 3)
			return false;

		boolean security = false;
		String column = null;
		switch (secLevel) {
		case READ:
			column = "GS.\"READ\"";
			break;
		case ADD:
			column = "GS.\"WRITE\"";
			break;
		case EDIT:
			column = "GS.EDIT";
			break;
		case DELETE:
			column = "GS.DEL";
			break;
		default:
			break;
		}
		// Only the column name is concatenated, and it comes from the fixed literals above. The
		// member and feature indexes stay bound parameters.
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("SELECT DISTINCT 1 FROM GRPSEC GS, GRPMEM GM WHERE GM.MEMIDX = ? AND GM.GRPIDX = GS.GRPIDX AND GS.SECIDX = ? AND " + column + " = 1 ")) {

			stmt.setLong(1, memidx);
			stmt.setLong(2, secidx);
			try (ResultSet result = stmt.executeQuery()) {
				// One matching row from any of the member's groups is enough. Any exception leaves
				// the result false.
				if (result.next())
					security = true;
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		return security;
	}
	
	private static void logSecurityOverride(long loggedInMemidx, long overrideMemidx, long secidx) {
		// LOG_TIME is taken from the database clock, not the till's.
		try (PreparedStatement stmt = SP.sParams.conn.prepareStatement("INSERT INTO SECURITY_OVERRIDE_LOG (LOGIDX, TILL_NUMBER, SECIDX, LOGGED_IN_MEMIDX, OVERRIDE_MEMIDX, LOG_TIME) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
			// The log key comes from a sequence, so the insert needs no lookup of existing keys.
			stmt.setLong(1, SP.sParams.nextVal("XSECURITY_OVERRIDE_LOG"));
			stmt.setString(2, SP.sParams.tillnum);
			stmt.setLong(3, secidx);
			stmt.setLong(4, loggedInMemidx);
			stmt.setLong(5, overrideMemidx);
			stmt.executeUpdate();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/* 
	 * A configurable security feature is on when any group has read access to it
	 */
	public static boolean isFeatureOn(Connection con, long secidx) 
	{
		// The query uses the given connection rather than SP.sParams.conn. secidx is a long, so
		// the concatenated text is always a number.
		try (SqlQuery sql = new SqlQuery(con, "SELECT 1 FROM GRPSEC WHERE SECIDX = " + secidx + " AND \"READ\" = 1"))
		{
			return sql.next();
		}
		catch (SQLException e) 
		{
			PosUtils.logError(e);
		}
		// Reached only after an SQLException, so a failed lookup reports the feature as off.
		return false;
	}
}
