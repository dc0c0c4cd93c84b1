/*
 * Null- and blank-tolerant string helpers that substitute a value for null or blank input and cut
 * strings to a maximum length.
 */
package jpos;

public class StringUtils {

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String nullToValue(String value, String toValue) {
        return value == null ? toValue : value;
    }

    public static String nullOrEmptyToValue(String value, String toValue) {
        return isNullOrEmpty(value) ? toValue : value;
    }

    /**
     * Whitespace-only text counts as empty because it is trimmed first, so "  " returns true.
     */
    public static boolean isNullOrEmpty(String sValue) {
        return (sValue == null || sValue.trim().isEmpty());
    }
    
    public static String truncate(String s, int length) {
    	if (length <= 0) { 
    		return ""; 
    	}

        s = StringUtils.nullToEmpty(s);

        if (s.length() > length) {
            return s.substring(0, length);
        } else {
            return s;
        }
    }
}
