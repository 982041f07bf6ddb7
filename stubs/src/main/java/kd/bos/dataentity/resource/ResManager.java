package kd.bos.dataentity.resource;

/** Stand-in of the host platform (kd.bos):  resource strings; there is one language, so the given text is returned. */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
