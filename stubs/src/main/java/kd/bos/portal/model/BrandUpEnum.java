package kd.bos.portal.model;

import java.util.List;

/** Stand-in of the host platform (kd.bos):  apps opened by URL on the old portal; this host has none. */
public enum BrandUpEnum {
    ;

    public static List<String> getAppNumbers(String appNumber) {
        return null;
    }
}
