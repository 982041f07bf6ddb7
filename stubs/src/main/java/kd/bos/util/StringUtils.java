/*
 * Null-safe string checks; only isBlank trims.
 */
package kd.bos.util;

/** Stand-in of the host platform (kd.bos):  string checks. */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }}
