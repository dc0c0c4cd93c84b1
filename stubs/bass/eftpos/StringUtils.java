// Stand-in for bass.eftpos.StringUtils (not available here): string helpers of the EFTPOS library.
package bass.eftpos;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
