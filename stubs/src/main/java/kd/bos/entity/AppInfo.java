/*
 * Wraps the name in a LocaleString that gives the same text in every language.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the host platform (kd.bos):  an app's runtime metadata. */
public class AppInfo {

    private final String number;
    private final LocaleString name;
    private final String homeNum;
    private final String mainFormType;
    private final String homeURL;

    AppInfo(String number, String name, String homeNum, String mainFormType, String homeURL) {
        this.number = number;
        this.name = new LocaleString(name);
        this.homeNum = homeNum;
        this.mainFormType = mainFormType;
        this.homeURL = homeURL;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public String getMainFormType() {
        return mainFormType;
    }

    public String getHomeURL() {
        return homeURL;
    }
}
