/*
 * Opens the list page of a bill inside an app on the portal main view. showBillListInApp first
 * shows the app, then finds the app's menu entry for the bill and derives the tab page id from the
 * menu id and the main page id. A tab already open under that id is refreshed and activated;
 * otherwise openBillList opens a new list tab under the app's page. Menu lookup joins entity
 * metadata, form metadata and runtime list menus, keeps only menus of apps the user can see, and
 * caches the menus and the visible app ids per global session in one shared local memory cache.
 */
package kd.ai.aicc.core.util;

import static kd.ai.aicc.core.util.Constant_BillOpen.CUSTOM_PARAM_APP_ID;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_APP_FID;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_APP_NAME;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_APP_NUMBER;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_CLOUD_NAME;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_ENTITY_ID;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_ENTITY_NAME;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_FORM_ID;
import static kd.ai.aicc.core.util.Constant_BillOpen.KEY_NUMBER;
import static kd.ai.aicc.core.util.Constant_BillOpen.PROJECT_NAME;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.aicc.core.domain.MenuModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.base.parameter.ParameterService;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class ShowFormUtil {

    private static final Log log = LogFactory.getLog(ShowFormUtil.class);

    /**
     * Calls showApp first so the app page exists before its child tab is looked up; if the app
     * cannot be found, showApp only shows a tip and this method still goes on.
     */
    public static void showBillListInApp(String billFormId, String appNumber, IFormView myView) {
        showApp(appNumber, myView);
        IFormView mainPageView = myView.getMainView();
        // Without a main view nothing can be shown, as in openBillList.
        if (mainPageView == null) {
            log.info("showBillListInApp----mainPageView is null");
            return;
        }
        // For menu id "M1" and main page id "P" the tab page id is "M1P", the same id openBillList
        // gives a newly opened tab, which is how an open tab is found here.
        String menuId = getMenuId(billFormId, appNumber);
        String pageId = getMenuPageId(mainPageView.getPageId(), menuId);
        //查询页签是否已打开
        IFormView formPageView = mainPageView.getViewNoPlugin(pageId);
        if (formPageView == null) {
            openBillList(appNumber, billFormId, pageId, myView);
        } else {
            BillList billList = formPageView.getControl("billlistap");
            //执行刷新
            billList.refresh();
            // After the refresh, the list control is updated on the tab, the tab is brought to the
            // front, and its actions are passed through the calling view, as openBillList does for
            // the views it changes.
            formPageView.updateView(billList.getKey());
            formPageView.activate();
            myView.sendFormAction(formPageView);
        }
    }

    private static String getMenuId(String billFormId, String targetAppNumber) {
        MenuModel menuModel = getEntityMenuWithSessionCache(billFormId, targetAppNumber);
        if (menuModel != null) {
            return menuModel.getMenuId();
        }
        return null;
    }

    /**
     * Tries the session-cached menus first and accepts one only if it belongs to the target app
     * and still exists in the app's menu metadata. Failing that, it reloads from the database,
     * which also refreshes the cache, and returns the first reloaded menu of the target app
     * without the existence check, or null.
     */
    private static MenuModel getEntityMenuWithSessionCache(String entityNumber, String targetAppNumber) {
        List<MenuModel> menuList = getEntityListMenu(entityNumber, false);
        if (menuList == null || menuList.isEmpty()) {
            return null;
        }
        for (MenuModel menuModel : menuList) {
            if (targetAppNumber.equals(menuModel.getAppNumber())) {
                if (isMenuExist(menuModel.getAppNumber(), menuModel.getMenuId())) {
                    return menuModel;
                }
            }
        }
        // 强制更新菜单
        List<MenuModel> dbMenuList = getEntityListMenu(entityNumber, true);
        MenuModel menu = null;
        // queryEntityListMenu always returns a list, so dbMenuList is not null here.
        if (!dbMenuList.isEmpty()) {
            for (MenuModel menuModel : dbMenuList) {
                if (targetAppNumber.equals(menuModel.getAppNumber())) {
                    menu = menuModel;
                    break;
                }
            }
        }
        return menu;
    }

    /**
     * 判断应用中的菜单是否存在
     */
    private static boolean isMenuExist(String appNumber, String menuId) {
        // Any exception from the metadata lookup is logged and counts as a missing menu, which
        // sends the caller on to the database reload.
        try {
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
            return menu != null;
        } catch (Exception err) {
            log.warn(err);
            return false;
        }
    }

    /**
     * With reload false a cached list is returned as is; with reload true the cache is skipped for
     * reading but still overwritten. The key is built from the number as passed, before
     * getBillFormId maps it, so "bos_user" is cached under its own number while the query uses
     * "bos_usertreelistview".
     */
    private static List<MenuModel> getEntityListMenu(String entityNumber, boolean reload) {
        String key = getKey(entityNumber);
        if (!reload) {
            List<MenuModel> value = getListMenuModelCache(key);
            if (value != null) {
                return value;
            }
        }
        entityNumber = getBillFormId(entityNumber);
        List<MenuModel> menus = queryEntityListMenu(entityNumber);
        putMenuModelCache(key, menus);
        return menus;
    }

    private static void putMenuModelCache(String key, List<MenuModel> value) {
        LocalMemoryCache cache = getCache();
        cache.put(key, value);
    }

    private static void putCache(String key, String value) {
        LocalMemoryCache cache = getCache();
        cache.put(key, value);
    }

    /**
     * 查询实体的单据列表的菜单
     */
    private static List<MenuModel> queryEntityListMenu(String entityNumber) {
        // Try-with-resources closes both source data sets and the joined result once the rows are
        // read.
        try (DataSet billFormDS = queryBillFormByEntity(entityNumber);
             DataSet menuDS = queryAppMenuOfListByBillFormId()) {
            JoinDataSet joinDataSet = billFormDS.join(menuDS, JoinType.INNER);
            // Each row pairs a bill form whose number equals the menu's form id; the left side
            // contributes no columns and the menu side supplies all seven read below.
            try (DataSet ds = joinDataSet.on(KEY_NUMBER, KEY_FORM_ID)
                    .select(new String[]{}, new String[]{KEY_ENTITY_ID, KEY_ENTITY_NAME, KEY_APP_FID, KEY_APP_NUMBER, KEY_FORM_ID, KEY_APP_NAME, KEY_CLOUD_NAME})
                    .finish()) {
                // The visible app ids are fetched once per query, not once per row.
                Set<String> appFidSet = getCanShowAppPkidOfDBCenter();
                Set<String> hasCheckMenuIdSet = new HashSet<>(20);
                List<MenuModel> menus = new ArrayList<>(16);
                while (ds.hasNext()) {
                    Row r = ds.next();
                    String menuId = r.getString(KEY_ENTITY_ID);
                    String appFid = r.getString(KEY_APP_FID);
                    String billFormNumber = r.getString(KEY_FORM_ID);
                    // Set.add returns false for a menu id already seen, so only the first row of
                    // each menu is considered, even if that row was dropped by the app filter.
                    if (hasCheckMenuIdSet.add(menuId)) {
                        // Menus of apps outside the visible set are left out.
                        if (appFidSet.contains(appFid)) {
                            MenuModel menu = new MenuModel();
                            menu.setName(r.getString(KEY_ENTITY_NAME));
                            menu.setMenuId(menuId);
                            menu.setBillFormId(billFormNumber);
                            menu.setAppFid(appFid);
                            menu.setAppNumber(r.getString(KEY_APP_NUMBER));
                            menu.setAppName(r.getString(KEY_APP_NAME));
                            menu.setCloudName(r.getString(KEY_CLOUD_NAME));
                            menus.add(menu);
                        }
                    }
                }
                return menus;
            }
        }
    }

    /**
     * 查询满足条件的appFid
     */
    public static Set<String> getCanShowAppPkidOfDBCenter() {
        // Wraps the cached lookup only to log how long it took.
        long start = System.currentTimeMillis();
        Set<String> result = getCanShowAppPkidOfDBCenterWithCache();
        log.info(String.format("aicc-get app fid takes %s ms", System.currentTimeMillis() - start));
        return result;
    }

    /**
     * 查询满足条件的appFid
     */
    private static Set<String> getCanShowAppPkidOfDBCenterWithCache() {
        // The ids are kept as a JSON string under a per-session key and parsed back on each hit,
        // so a session computes them again only after the cache entry is gone.
        String key = getKeyOfCanShowApp();
        String value = getCache(key);
        if (value != null) {
            return SerializationUtils.fromJsonString(value, Set.class);
        }
        Set<String> result = doGetCanShowAppPkidOfDBCenter();
        putCache(key, SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * session 的 key
     */
    private static String getKeyOfCanShowApp() {
        RequestContext ctx = RequestContext.get();
        // For global session id "s1" the key is "aicc.app.s1", apart from the "gai.menus." keys in
        // the same cache.
        return String.format("aicc.app.%s", ctx.getGlobalSessionId());
    }

    /**
     * 查询满足条件的appFid
     */
    private static Set<String> doGetCanShowAppPkidOfDBCenter() {
        // Blacklisted clouds are identified by the keys of this map.
        Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
        Set<String> cloudBlackListFidSet = cloudBlackListMap.keySet();
        // Each element of clouds is read as an array of entries, where entries flagged iscloud
        // stand for a cloud and the rest for apps.
        JSONArray clouds = getAppInfo();
        Set<String> result = new HashSet<>();
        for (int i = 0; i < clouds.size(); i++) {
            JSONArray apps = clouds.getJSONArray(i);
            for (int j = 0; j < apps.size(); j++) {
                JSONObject app = apps.getJSONObject(j);
                String id = app.getString("id");
                boolean isCloud = app.getBooleanValue("iscloud");
                if (isCloud) {
                    // 黑名单中的云，跳过其下剩余的应用
                    if (cloudBlackListFidSet.contains(id)) {
                        // For entries [app A, blacklisted cloud C, app B] only A is kept: break
                        // leaves the inner loop, so B and later entries are not read, while
                        // entries before C stay.
                        break;
                    }
                }
                // Cloud entries themselves are never added, whether blacklisted or not.
                if (!isCloud) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * 获取用户的所有应用
     */
    private static JSONArray getAppInfo() {

        long start = System.currentTimeMillis();

        // The portal helper logs through this class's logger.
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(log);

        JSONArray resultApps = portalUtil.getAllAppsInSystem();

        // resultApps is reassigned only when filtering succeeds, so on an exception the unfiltered
        // list of all apps is returned.
        try {
            //过滤掉用户没有权限的应用信息
            resultApps = portalUtil.getAppsFilters(false, AppSchemeType.USERSCHEME, resultApps);
        } catch (Exception err) {
            log.warn(err.getMessage());
        }

        log.info(String.format("aicc--get can show app takes: %sms", (System.currentTimeMillis() - start)));

        return resultApps;
    }

    /**
     * Returns the numbers of the forms whose basedatafield holds the id of the entity with the
     * given number; the inner join drops forms bound to other entities.
     */
    private static DataSet queryBillFormByEntity(String entityNumber) {
        long start = System.currentTimeMillis();
        // 查询实体的单据列表
        String entitySelectFields = String.format("%s,%s", KEY_NUMBER, KEY_ENTITY_ID);
        String formSelectFields = String.format("%s,%s", KEY_NUMBER, "basedatafield");

        QFilter[] entityQFilters = new QFilter[]{new QFilter(KEY_NUMBER, "=", entityNumber)};
        // No filter on form metadata: every form row is read and narrowed only by the join.
        QFilter[] formQFilters = null;
        String algoKey = ShowFormUtil.class.getName();
        // Both sources stay open: the joined result reads them, and the caller closes it.
        // 实体
        DataSet entityDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_entitymeta", entitySelectFields, entityQFilters, null);
        // 单据列表
        DataSet formDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_formmeta", formSelectFields, formQFilters, null);
        JoinDataSet joinDataSet = formDataSet.join(entityDataSet, JoinType.INNER);
        // Only the form's number is kept from the left side; the entity side adds no columns.
        DataSet result = joinDataSet.on("basedatafield", KEY_ENTITY_ID)
                .select(new String[]{KEY_NUMBER}, null)
                .finish();
        log.info(String.format("queryBillFormByEntity takes %s ms", (System.currentTimeMillis() - start)));
        return result;
    }

    /**
     * 查询所有带list报表的应用菜单
     */
    private static DataSet queryAppMenuOfListByBillFormId() {
        // Runs SQL on the meta route for every runtime menu whose parameter type is
        // ListShowParameter, with the menu, app and cloud names in the current language. Left
        // joins keep a menu even when it lacks a localized name, an app row or a cloud name,
        // leaving those columns null.
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT menu.FID as ").append(KEY_ENTITY_ID).append(", ");
        sql.append("menu.fformid as ").append("formid").append(", ");
        sql.append("menul.fname as ").append(KEY_ENTITY_NAME).append(", ");
        sql.append("app.fid as ").append(KEY_APP_FID).append(", ");
        sql.append("app.fnumber as ").append(KEY_APP_NUMBER).append(", ");
        sql.append("appl.fname as ").append(KEY_APP_NAME).append(", ");
        sql.append("cloudl.fname as ").append(KEY_CLOUD_NAME).append(' ');
        sql.append("FROM T_META_MENURUNTIME menu ");
        sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
        // The locale comes from Lang.get(), so names follow the current request's language; the
        // same value is used in all three localized joins.
        sql.append(String.format("AND menul.FLOCALEID='%s' ", Lang.get().toString()));
        sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON menu.FAPPID=appl.FAPPID ");
        sql.append(String.format("AND appl.FLOCALEID='%s' ", Lang.get().toString()));
        // The app row is matched by its number against the menu's FAPPID, the same column the app
        // name join uses.
        sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER = menu.FAPPID ");
        sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl on cloudl.FID = app.FBIZCLOUDID ");
        sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", Lang.get().toString()));
        sql.append("WHERE fparamtype = 'ListShowParameter' ");
        DataSet ds = DB.queryDataSet("aicc.getAppMenuOfListByBillFormId", DBRoute.meta, sql.toString(), null);
        log.info(String.format("queryAppMenuOfListByBillFormId takes %sms", System.currentTimeMillis() - startTime));
        return ds;
    }

    /**
     * 获取实体的单据编号
     */
    private static String getBillFormId(String entityNumber) {
        // The user and admin org entities, compared ignoring case, are listed through dedicated
        // forms; any other number is used unchanged.
        if ("bos_user".equalsIgnoreCase(entityNumber)) {
            return "bos_usertreelistview";
        } else if ("bos_adminorg".equalsIgnoreCase(entityNumber)) {
            return "bos_adminorg_structure";
        }
        return entityNumber;
    }

    /**
     * 生成缓存的key
     */
    private static String getKey(String entityNumber) {
        RequestContext ctx = RequestContext.get();
        // For session "s1" and entity "bos_user" the key is "gai.menus.s1.bos_user", so each
        // session keeps its own menus per entity.
        return String.format("gai.menus.%s.%s", ctx.getGlobalSessionId(), entityNumber);
    }

    private static List<MenuModel> getListMenuModelCache(String key) {
        LocalMemoryCache cache = getCache();
        Object o = cache.get(key);
        if (o != null) {
            // Values under these keys are written only by putMenuModelCache, which stores
            // List<MenuModel>, so this unchecked cast holds for keys from getKey.
            return (List<MenuModel>) o;
        }
        return null;
    }

    private static String getCache(String key) {
        LocalMemoryCache cache = getCache();
        Object o = cache.get(key);
        if (o != null) {
            // Values written by putCache are strings, so toString returns them unchanged.
            return o.toString();
        }
        return null;
    }

    private static LocalMemoryCache getCache() {
        // "aicc" is exactly four characters, so EngineCacheUtil uses it whole and every entry here
        // shares one cache per account.
        return getLocalMemoryCache("aicc");
    }

    private static LocalMemoryCache getLocalMemoryCache(String number) {
        return EngineCacheUtil.getLocalCache(number);
    }

    /**
     * Opens the list only when the main view exists and the app's page is already open; otherwise
     * it returns without showing anything.
     */
    private static void openBillList(String appNumber, String billFormId, String billPageId, IFormView myView) {
        IFormView mainPageView = myView.getMainView();  // 主页对象
        if (mainPageView == null) {
            log.info("openBill----mainPageView or mainPageID is null");
            return;
        }
        String appPageId = getAppPageId(mainPageView.getPageId(), appNumber);
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            // If the app page is the main page itself, the main view is used directly.
            if (appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())) {
                appPageView = mainPageView;
            }
        } else {
            return;
        }
        // The list form id comes from the bill's list form configuration, while the bill form id
        // stays as passed.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
        ListShowParameter sp = new ListShowParameter();
        sp.setBillFormId(billFormId);
        sp.setFormId(formConfig.getListFormId());
        // Shown as a new tab inside the "_submaintab_" target, with the rights flag set and the
        // app number given both as app id and as the custom appid parameter.
        sp.getOpenStyle().setShowType(ShowType.NewTabPage);
        sp.getOpenStyle().setTargetKey("_submaintab_");
        sp.setHasRight(true);
        sp.setAppId(appNumber);
        //传参自定义参数appid
        sp.setCustomParam(CUSTOM_PARAM_APP_ID, appNumber);

        // The page id from getMenuPageId lets showBillListInApp find this tab on a later call; the
        // parent is the app page.
        sp.setPageId(billPageId);
        sp.setParentPageId(appPageId);

        // The same parameter is shown on the main view, whose actions go out through the calling
        // view, and then on the app page: directly when the calling view is that page, otherwise
        // on the app view with its actions also sent through the calling view.
        mainPageView.showForm(sp);
        myView.sendFormAction(mainPageView);
        if (myView.getPageId().equals(appPageView.getPageId())) {
            myView.showForm(sp);
        } else {
            appPageView.showForm(sp);
            myView.sendFormAction(appPageView);
        }
    }

    public static String getAppPageId(String mainPageViewPageId, String appNumber) {
        // For app "app1" and main page id "P" the result is "app1P".
        return appNumber + mainPageViewPageId;
    }

    public static String getMenuPageId(String mainPageViewPageId, String menuId) {
        // Prefixing the menu id gives each menu its own tab id under one main page.
        return menuId + mainPageViewPageId;
    }

    /**
     * 获取是否支持新工作台
     */
    private static boolean isNewPortal() {
        // Any failure reading the parameter is logged and treated as the old portal.
        try {
            long start = System.currentTimeMillis();
            boolean newPortal = ParameterService.isSupportNewPortal();
            log.info(String.format("ais--call isSupportNewPortal takes %s ms", System.currentTimeMillis() - start));
            return newPortal;
        } catch (Exception err) {
            log.warn(err.getMessage(), err);
        }
        return false;
    }

    public static void showApp(String appId, IFormView myView) {
        AppInfo app = getAppInfo(appId);
        if (app == null) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的应用", "ShowFormUtil_2", PROJECT_NAME));
            return;
        }
        // On the old portal, an app for which BrandUpEnum.getAppNumbers returns a list is opened
        // by URL with its number as the appNumber query parameter, and nothing else runs.
        if (!isNewPortal()) {
            List<String> appNumbers = BrandUpEnum.getAppNumbers(app.getNumber());
            if (appNumbers != null) {
                myView.openUrl("?appNumber=" + app.getNumber());
                return;
            }
        }
        // Main form type "1" opens the app's home URL, and a blank URL is only logged, so nothing
        // opens. Any other type opens the app in the portal with the view, localized app name and
        // home form number passed along.
        if ("1".equals(app.getMainFormType())) {
            if (!StringUtils.isBlank(app.getHomeURL())) {
                myView.openUrl(app.getHomeURL());
            } else {
                log.error("应用{}的外部链接为空", appId);
            }
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("view", myView);
            map.put("appname", app.getName().getLocaleValue());
            map.put("appmainnumber", app.getHomeNum());
            OpenPageUtils.openApp(app.getNumber(), "", map, myView);
        }
    }

    /**
     * Exceptions from the metadata cache are logged and turned into null, which showApp reports as
     * a tip.
     */
    public static AppInfo getAppInfo(String appId) {
        try {
            return AppMetadataCache.getAppInfo(appId);
        } catch (Exception err) {
            log.warn(err);
            return null;
        }
    }
}
