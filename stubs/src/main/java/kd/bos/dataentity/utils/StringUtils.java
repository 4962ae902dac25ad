// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: string helpers (see README).
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    /** The part from start to end, clipped to the string; null stays null. */
    public static String substring(String s, int start, int end) {
        return s == null ? null : s.substring(Math.min(start, s.length()), Math.min(end, s.length()));
    }

    /** The values joined with no separator. */
    public static String join(Object[] values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            joined.append(value == null ? "" : value);
        }
        return joined.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
