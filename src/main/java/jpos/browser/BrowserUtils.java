package jpos.browser;

import com.teamdev.jxbrowser.js.JsObject;

/**
 * Reads the properties of JavaScript objects a web page passes to Java. A page's values arrive as String, Double
 * (every JavaScript number) or Boolean; a property that is missing, null or undefined gives "", 0 or false.
 */
public class BrowserUtils {

    private BrowserUtils() {
    }

    /** @return the property as text; whole numbers without decimals (e.g. an id of 5 gives "5"), "" when missing. */
    public static String getJsStringProperty(JsObject object, String name) {
        Object value = getProperty(object, name);
        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            double number = (Double) value;
            // Only whole, finite numbers lose the decimals, e.g. 5.0 gives "5". 5.5 and NaN keep
            // Double's text: "5.5" and "NaN".
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return Long.toString((long) number);
            }
        }
        return value.toString();
    }

    /** @return the property as a whole number: a number, text of a number or a boolean (1 for true), else 0. */
    public static int getJsIntProperty(JsObject object, String name) {
        Object value = getProperty(object, name);
        if (value instanceof Number) {
            // Truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                // Parsed as a double, so text like "3.7" gives 3 rather than 0.
                return (int) Double.parseDouble(((String) value).trim());
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** @return the property as a boolean: a boolean, a non-zero number or the text "true" or "1", else false. */
    public static boolean getJsBooleanProperty(JsObject object, String name) {
        Object value = getProperty(object, name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.equalsIgnoreCase("true") || text.equals("1");
        }
        return false;
    }

    private static Object getProperty(JsObject object, String name) {
        // A missing property becomes null, which every getter maps to its default.
        return object.property(name).orElse(null);
    }
}
