package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.list.BillList;

/**
 * Stand-in of the host platform (kd.bos): a page of one client session. The session's pages are
 * kept by page id; showForm opens one, and the page records what it was asked to do.
 */
public class SessionFormView implements IFormView {

    private final String pageId;
    private final SessionFormView mainView;
    private final Map<String, SessionFormView> pages;
    private final FormShowParameter parameter;
    private final BillList billList = new BillList("billlistap");
    private final List<String> tips = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private int activateCount;

    /** A main page of a new session. */
    public SessionFormView(String pageId) {
        this(pageId, null, new ConcurrentHashMap<>(), null);
    }

    private SessionFormView(String pageId, SessionFormView mainView, Map<String, SessionFormView> pages, FormShowParameter parameter) {
        this.pageId = pageId;
        this.mainView = mainView == null ? this : mainView;
        this.pages = pages;
        this.parameter = parameter;
        pages.put(pageId, this);
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pages.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return billList.getKey().equals(key) ? (T) billList : null;
    }

    /**
     * Does nothing in this stub, whereas the host's view sends the control's current data to the
     * client page.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void activate() {
        activateCount++;
    }

    /**
     * Does nothing in this stub, whereas the host sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (!pages.containsKey(parameter.getPageId())) {
            new SessionFormView(parameter.getPageId(), mainView, pages, parameter);
        }
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public int getActivateCount() {
        return activateCount;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getUrls() {
        return urls;
    }
}
