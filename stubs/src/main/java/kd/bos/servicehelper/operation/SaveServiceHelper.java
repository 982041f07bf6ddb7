package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

/** Stand-in of the host platform (kd.bos):  saves data objects of entities. */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        EntityStore.save(objects);
    }

    public static void update(DynamicObject object) {
        EntityStore.update(new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.update(objects);
    }
}
