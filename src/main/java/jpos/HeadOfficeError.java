/*
 * Lists head-office error conditions, each with a numeric code and its own localized message.
 * getErrorType turns a code back into a constant, and each message is formatted with newline
 * arguments from the shared lineFeeds array.
 */
package jpos;

import java.text.MessageFormat;

public enum HeadOfficeError {
	None (0) {
		@Override
		public String getErrorMsg() {
			return "";
		}},
	DatabaseMismatch(1) {
		@Override
		public String getErrorMsg() {
			return MessageFormat.format(StoreParams.res.getString("HO_DB_Mismatch"), lineFeeds);
		}},
	PosVersionGreaterThanHeadOffice(2) {
		@Override
		public String getErrorMsg() {
			return MessageFormat.format(StoreParams.res.getString("POS_Version_Greater_Than_HO"), lineFeeds);
		}},
	StoreNotFound(3) {
		@Override
		public String getErrorMsg() {
			return MessageFormat.format(StoreParams.res.getString("HO_Store_NotFound"), lineFeeds);
		}};

	private int errorCode;
	HeadOfficeError(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Every code other than 1, 2 and 3, including 0, maps to None.
	 */
	public static HeadOfficeError getErrorType(int code) {
		switch (code) {
			case 1:
				return DatabaseMismatch;
			case 2:
				return PosVersionGreaterThanHeadOffice;
			case 3:
				return StoreNotFound;
			default:
				return None;
		}
	}
	
	public abstract String getErrorMsg();
	/**
	 * Supplies a newline for each of the first three placeholders in the message patterns.
	 */
	private final static Object[] lineFeeds = new Object[]{"\n","\n","\n"};
}
