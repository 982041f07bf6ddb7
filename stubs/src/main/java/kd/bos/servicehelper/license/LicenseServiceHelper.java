package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

/** Stand-in of the host platform (kd.bos):  the licence service. This host holds no licence, so there is no product info. */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }
}
