package kd.bos.portal.model;

/** Stand-in of the host platform (kd.bos):  which app scheme a filter applies. */
public enum AppSchemeType {
    USERSCHEME
}
