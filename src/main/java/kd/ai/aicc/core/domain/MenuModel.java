/*
 * Plain holder of one menu entry together with its app and cloud. Every id, including menuId,
 * billFormId and appFid, is kept as text. No method does more than get or set a field, and each
 * field stays null until it is set.
 */
package kd.ai.aicc.core.domain;

/**
 * A list menu of a bill form in an app, as ShowFormUtil finds it in the menu tables.
 */
public class MenuModel {

    private String name;

    private String menuId;

    private String billFormId;

    private String appFid;

    private String appNumber;

    private String appName;

    private String cloudName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getAppFid() {
        return appFid;
    }

    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
