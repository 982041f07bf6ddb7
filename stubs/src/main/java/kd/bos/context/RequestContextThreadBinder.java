package kd.bos.context;

/** Stand-in of the host platform (kd.bos):  binds a request context to the current thread. */
public class RequestContextThreadBinder {

    public static void bind(RequestContext context) {
        RequestContext.set(context);
    }
}
