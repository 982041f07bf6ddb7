package kd.bos.logging;

/** Stand-in of the host platform (kd.bos):  gives a logger per class. */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
