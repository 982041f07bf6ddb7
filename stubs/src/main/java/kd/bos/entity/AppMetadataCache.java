/*
 * Queries the meta tables on every call; a missing app or menu gives null, and the name is null
 * without a row for the current language.
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.lang.Lang;

/** Stand-in of the host platform (kd.bos):  app and menu metadata, read from the host's meta tables. */
public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        List<Map<String, Object>> rows = DB.rows("SELECT app.fnumber, appl.fname, app.fhomenum, app.fmainformtype, app.fhomeurl"
                + " FROM t_meta_bizapp app LEFT JOIN t_meta_appruntime_l appl ON appl.fappid = app.fnumber AND appl.flocaleid = ?"
                + " WHERE app.fnumber = ?", new Object[] {Lang.get().toString(), appNumber});
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        return new AppInfo((String) row.get("fnumber"), (String) row.get("fname"), (String) row.get("fhomenum"),
                (String) row.get("fmainformtype"), (String) row.get("fhomeurl"));
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        boolean exists = !DB.rows("SELECT fid FROM t_meta_menuruntime WHERE fappid = ? AND fid = ?",
                new Object[] {appNumber, menuId}).isEmpty();
        return exists ? new AppMenuInfo() : null;
    }
}
