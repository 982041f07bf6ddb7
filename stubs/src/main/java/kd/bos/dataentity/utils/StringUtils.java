package kd.bos.dataentity.utils;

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
}
