package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** Stand-in of the host platform (kd.bos):  opens an app's page under the main page, with page id appNumber + main page id. */
public class OpenPageUtils {

    private OpenPageUtils() {
    }

    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        IFormView mainView = view.getMainView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("appmainnumber"));
        parameter.setAppId(appNumber);
        parameter.setPageId(appNumber + mainView.getPageId());
        parameter.setParentPageId(mainView.getPageId());
        mainView.showForm(parameter);
    }
}
