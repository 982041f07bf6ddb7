package kd.bos.form;

/** Stand-in of the host platform (kd.bos):  a page of the client as the server sees it. */
public interface IFormView {

    IFormView getMainView();

    String getPageId();

    IFormView getViewNoPlugin(String pageId);

    <T> T getControl(String key);

    void updateView(String key);

    void activate();

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showTipNotification(String message);
}
