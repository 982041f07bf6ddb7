package kd.bos.form;

/** Stand-in of the host platform (kd.bos):  how a form is shown. */
public enum ShowType {
    NewTabPage
}
