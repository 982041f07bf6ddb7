package kd.bos.list;

/** Stand-in of the host platform (kd.bos):  the list control of a list form; it counts its refreshes. */
public class BillList {

    private final String key;
    private int refreshCount;

    public BillList(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
