package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in of the host platform (kd.bos):  reversible encoding of secrets at rest, marked so that isEncrypted sees it. */
public class Encrypters {

    private static final String MARK = "{enc}";

    private Encrypters() {
    }

    public static String encode(String text) {
        if (text == null || isEncrypted(text)) {
            return text;
        }
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A value without the mark is returned unchanged. */
    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }
}
