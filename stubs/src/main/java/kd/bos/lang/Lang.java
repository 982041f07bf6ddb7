package kd.bos.lang;

/** Stand-in of the host platform (kd.bos):  the current language; this host has one. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
