/*
 * Seeds the metadata of one entity, aicc_task, and of two apps in one cloud, each with a menu
 * entry for it. It then calls ShowFormUtil.showBillListInApp four times against the same session
 * view: a first open, a repeat open, an app with no name in the current language, and an app that
 * does not exist. The later steps depend on the views left by the earlier ones, so they run in one
 * test and in this order.
 */
package kd.ai.aicc.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowType;
import kd.bos.form.SessionFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

import org.junit.jupiter.api.Test;

/** A bill list opens in a tab under its app, and is refreshed when already open. */
class ShowFormUtilTest {

    @Test
    void opensThenRefreshesTheBillListTab() {
        RequestContext context = new RequestContext();
        context.setAccountId("acct");
        context.setGlobalSessionId("session-1");
        RequestContext.set(context);
        String[] rows = {
            "INSERT INTO t_bos_entitymeta VALUES ('E1', 'aicc_task')",
            "INSERT INTO t_bos_formmeta VALUES ('F1', 'aicc_task', 'E1', NULL)",
            "INSERT INTO t_meta_bizcloud VALUES ('C1', 'AI')",
            "INSERT INTO t_meta_bizcloud_l VALUES ('C1', 'zh_CN', 'AI cloud')",
            "INSERT INTO t_meta_bizapp VALUES ('A1', 'aicc', 'C1', '0', 'aicc_home', NULL)",
            "INSERT INTO t_meta_appruntime_l VALUES ('aicc', 'zh_CN', 'AI hub')",
            "INSERT INTO t_meta_menuruntime VALUES ('M1', 'aicc', 'aicc_task', 'ListShowParameter')",
            "INSERT INTO t_meta_menuruntime_l VALUES ('M1', 'zh_CN', 'Tasks')",
            // an app with no name in the current language
            "INSERT INTO t_meta_bizapp VALUES ('A2', 'aicc2', 'C1', '0', 'aicc2_home', NULL)",
            "INSERT INTO t_meta_menuruntime VALUES ('M2', 'aicc2', 'aicc_task', 'ListShowParameter')"};
        for (String row : rows) {
            // The rows are literal SQL, so no parameters are passed.
            DB.update(DBRoute.meta, row, null);
        }
        SessionFormView main = new SessionFormView("root");

        ShowFormUtil.showBillListInApp("aicc_task", "aicc", main);

        // The app's home form opens under the page id formed from the app number plus "root".
        assertEquals("aicc_home", ((SessionFormView) main.getViewNoPlugin("aiccroot")).getFormShowParameter().getFormId());
        // The list tab's page id is the menu entry id plus "root", so menu M1 gives M1root.
        SessionFormView tab = (SessionFormView) main.getViewNoPlugin("M1root");
        ListShowParameter parameter = (ListShowParameter) tab.getFormShowParameter();
        assertEquals("aicc_task", parameter.getBillFormId());
        assertEquals("bos_list", parameter.getFormId());
        assertEquals("aiccroot", parameter.getParentPageId());
        assertEquals(ShowType.NewTabPage, parameter.getOpenStyle().getShowType());
        assertEquals("aicc", parameter.getCustomParam("appid"));
        BillList list = tab.getControl("billlistap");
        // A list that has just been opened has not been refreshed yet.
        assertEquals(0, list.getRefreshCount());

        ShowFormUtil.showBillListInApp("aicc_task", "aicc", main);

        // Opening the same list again reuses the existing tab: its list is refreshed and the tab
        // activated, with each count going from 0 to 1, instead of a new view being opened.
        assertEquals(1, list.getRefreshCount());
        assertEquals(1, tab.getActivateCount());

        ShowFormUtil.showBillListInApp("aicc_task", "aicc2", main);

        // aicc2 has no name row in the current language, yet its list still opens under its own
        // home page, aicc2root.
        assertEquals("aicc2root", ((SessionFormView) main.getViewNoPlugin("M2root")).getFormShowParameter().getParentPageId());

        ShowFormUtil.showBillListInApp("aicc_task", "no_app", main);

        // An app number with no metadata gives exactly one tip and opens no view.
        assertEquals(List.of("没有对应的应用"), main.getTips());
        assertNull(main.getViewNoPlugin("no_approot"));
    }
}
