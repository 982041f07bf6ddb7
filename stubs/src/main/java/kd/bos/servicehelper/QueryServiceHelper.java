/*
 * Rows come from EntityStore.select with properties split on commas; queryDataSet lowercases the
 * paths first, but query keeps the caller's case in its result keys.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform (kd.bos):  flat queries of entities: a reference gives its id, a dotted path reads along references. */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String properties, QFilter[] filters, String orderBy) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Map<String, Object> row : EntityStore.select(entityName, fields(properties), filters, orderBy, 0)) {
            DynamicObject obj = new DynamicObject(entityName);
            row.forEach(obj::load);
            collection.add(obj);
        }
        return collection;
    }

    public static boolean exists(String entityName, Object pk) {
        return !EntityStore.select(entityName, fields("id"), new QFilter[] {new QFilter("id", "=", pk)}, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String properties, QFilter[] filters, String orderBy) {
        return new DataSet(EntityStore.select(entityName, fields(properties.toLowerCase()), filters, orderBy, 0));
    }

    private static List<String> fields(String properties) {
        return Arrays.asList(properties.trim().split("\\s*,\\s*"));
    }
}
