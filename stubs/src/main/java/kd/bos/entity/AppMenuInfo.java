package kd.bos.entity;

/** Stand-in of the host platform (kd.bos):  a menu of an app. */
public class AppMenuInfo {

    AppMenuInfo() {
    }
}
