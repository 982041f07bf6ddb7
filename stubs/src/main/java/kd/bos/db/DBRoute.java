package kd.bos.db;

/** Stand-in of the host platform (kd.bos):  a database route; every route leads to the one in-memory database here. */
public class DBRoute {

    public static final DBRoute meta = new DBRoute();

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
