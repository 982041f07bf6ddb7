package kd.bos.servicehelper.runmode;

import java.util.Collections;
import java.util.Map;

/** Stand-in of the host platform (kd.bos):  the run mode; no cloud is blacklisted here. */
public class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static Map<String, String> getCloudBlacklist() {
        return Collections.emptyMap();
    }
}
