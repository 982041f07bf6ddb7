package kd.bos.form;

/** Stand-in of the host platform (kd.bos):  the configuration of a form. */
public class FormConfig {

    private final String listFormId;

    FormConfig(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getListFormId() {
        return listFormId;
    }
}
