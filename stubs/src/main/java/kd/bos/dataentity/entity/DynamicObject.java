package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Stand-in of the host platform (kd.bos): a data object of an entity, its values by field name.
 * A reference is held as a supplier and loaded on first read; set marks the fields to write.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changedFields = new LinkedHashSet<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Puts a value as loaded, without marking it to be written. */
    public void load(String field, Object value) {
        values.put(field, value);
    }

    public Set<String> getChangedFields() {
        return changedFields;
    }

    public void set(String field, Object value) {
        values.put(field, value);
        changedFields.add(field);
    }

    public Object get(String field) {
        Object value = values.get(field);
        if (value instanceof Supplier) {
            value = ((Supplier<?>) value).get();
            values.put(field, value);
        }
        return value;
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public long getLong(String field) {
        Object value = get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String field) {
        return (int) getLong(field);
    }

    public boolean getBoolean(String field) {
        Object value = get(field);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
