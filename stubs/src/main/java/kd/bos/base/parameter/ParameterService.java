package kd.bos.base.parameter;

/** Stand-in of the host platform (kd.bos):  system parameters; this host runs the new portal. */
public class ParameterService {

    private ParameterService() {
    }

    public static boolean isSupportNewPortal() {
        return true;
    }
}
