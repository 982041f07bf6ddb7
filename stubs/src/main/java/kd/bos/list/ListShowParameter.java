package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in of the host platform (kd.bos):  what a list form is opened with. */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
