package kd.bos.algo;

/** Stand-in of the host platform (kd.bos):  how two data sets are joined. */
public enum JoinType {
    INNER
}
