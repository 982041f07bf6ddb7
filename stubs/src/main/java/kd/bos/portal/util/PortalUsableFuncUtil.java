package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.portal.model.AppSchemeType;

/** Stand-in of the host platform (kd.bos):  the apps of the system, one array per cloud: the cloud first, then its apps. */
public class PortalUsableFuncUtil {

    public PortalUsableFuncUtil(Log log) {
    }

    public JSONArray getAllAppsInSystem() {
        JSONArray clouds = new JSONArray();
        for (Map<String, Object> cloud : DB.rows("SELECT fid FROM t_meta_bizcloud ORDER BY fid", null)) {
            JSONArray apps = new JSONArray();
            apps.add(entry(cloud.get("fid"), true));
            for (Map<String, Object> app : DB.rows("SELECT fid FROM t_meta_bizapp WHERE fbizcloudid = ? ORDER BY fid", new Object[] {cloud.get("fid")})) {
                apps.add(entry(app.get("fid"), false));
            }
            clouds.add(apps);
        }
        return clouds;
    }

    /** The user here may use every app. */
    public JSONArray getAppsFilters(boolean checkRight, AppSchemeType schemeType, JSONArray apps) {
        return apps;
    }

    private static JSONObject entry(Object id, boolean isCloud) {
        JSONObject entry = new JSONObject();
        entry.put("id", id);
        entry.put("iscloud", isCloud);
        return entry;
    }
}
