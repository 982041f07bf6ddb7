/*
 * Each load goes to EntityStore. Single loads take the first match or null, and loadFromCache keys
 * objects by primary key in load order, so a repeated key keeps the later object in the earlier
 * slot.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform (kd.bos): loads data objects of entities. The FromCache variants
 * read the database, which is the cache's source.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String properties, QFilter[] filters) {
        return EntityStore.load(entityName, properties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String properties, QFilter[] filters, String orderBy, int top) {
        return EntityStore.load(entityName, properties, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String properties) {
        return EntityStore.loadSingle(pk, entityName, properties);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objects = EntityStore.load(entityName, null, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String properties) {
        return loadSingle(pk, entityName, properties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String properties, QFilter[] filters) {
        DynamicObject[] objects = EntityStore.load(entityName, properties, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String properties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, properties, filters)) {
            objects.put(obj.getPkValue(), obj);
        }
        return objects;
    }
}
