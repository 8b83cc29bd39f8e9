package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string utilities.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return null == text || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String join(Object[] parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // In this stub, empty leading parts lose their separator: ("", "a") with "," joins to
            // "a", not ",a".
            sb.append(sb.length() == 0 ? "" : separator).append(part);
        }
        return sb.toString();
    }
}
