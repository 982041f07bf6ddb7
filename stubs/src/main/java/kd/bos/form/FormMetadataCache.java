package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/** Stand-in of the host platform (kd.bos):  form metadata, read from the host's meta tables; a form without its own list form uses bos_list. */
public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getListFormConfig(String billFormId) {
        List<Map<String, Object>> rows = DB.rows("SELECT flistformid FROM t_bos_formmeta WHERE fnumber = ?", new Object[] {billFormId});
        Object listFormId = rows.isEmpty() ? null : rows.get(0).get("flistformid");
        return new FormConfig(listFormId == null ? "bos_list" : listFormId.toString());
    }
}
