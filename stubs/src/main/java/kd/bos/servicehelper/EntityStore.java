/*
 * Turns entity loads and saves into SQL over the mapped tables. Each table's columns, reference
 * targets and entry tables are read once from database metadata and kept for the life of the
 * process. A path such as "a.b.name" becomes LEFT JOINs with one alias per distinct prefix, so t1
 * joins a's target and t2 joins b's target on t1. An "in" filter with no values becomes "1 = 0"
 * and matches nothing. Loaded references hold their id under "x.id" and load their target object
 * when read; entries are loaded by fparentid, ordered by id.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform (kd.bos): the mapping of entities onto the tables of the
 * in-memory database. Entity x is table t_x; field f is column ff, the key id is fid, a reference
 * f is column ffid declared REFERENCES its target table, and an entry e of x is table t_x_e whose
 * rows carry fparentid.
 */
public final class EntityStore {

    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> ENTRIES = new ConcurrentHashMap<>();

    private EntityStore() {
    }

    static String table(String entity) {
        return ("T_" + entity).toUpperCase(Locale.ROOT);
    }

    /** Column name to referenced table (or null) of each column of a table. */
    private static Map<String, String> columns(String table) {
        return COLUMNS.computeIfAbsent(table, t -> {
            Map<String, String> columns = new LinkedHashMap<>();
            try (Connection connection = DB.getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();
                try (ResultSet rs = meta.getColumns(null, "PUBLIC", t, null)) {
                    while (rs.next()) {
                        columns.put(rs.getString("COLUMN_NAME"), null);
                    }
                }
                try (ResultSet rs = meta.getImportedKeys(null, "PUBLIC", t)) {
                    while (rs.next()) {
                        columns.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("no table " + t);
            }
            return columns;
        });
    }

    /** The entries of an entity: the tables t_x_e with fparentid. */
    private static List<String> entries(String table) {
        return ENTRIES.computeIfAbsent(table, t -> {
            List<String> entries = new ArrayList<>();
            for (Map<String, Object> row : DB.rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE COLUMN_NAME = 'FPARENTID' AND TABLE_NAME LIKE ?", new Object[] {t + "\\_%"})) {
                entries.add(row.get("table_name").toString().substring(t.length() + 1).toLowerCase(Locale.ROOT));
            }
            return entries;
        });
    }

    private static String referenceColumn(String table, String field) {
        String column = ("F" + field + "ID").toUpperCase(Locale.ROOT);
        return columns(table).get(column) != null ? column : null;
    }

    private static String column(String table, String field) {
        if ("id".equalsIgnoreCase(field)) {
            return "FID";
        }
        String column = referenceColumn(table, field);
        if (column == null) {
            column = ("F" + field).toUpperCase(Locale.ROOT);
        }
        if (!columns(table).containsKey(column)) {
            throw new IllegalArgumentException("no field " + field + " in " + table);
        }
        return column;
    }

    /** Builds one SELECT, joining along the references that dotted paths pass through. */
    private static final class Select {
        private final String root;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();

        Select(String root) {
            this.root = root;
        }

        String column(String path) {
            String[] segments = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            String alias = "t0";
            String table = root;
            String prefix = "";
            for (int i = 0; i < segments.length - 1; i++) {
                String column = referenceColumn(table, segments[i]);
                if (column == null) {
                    throw new IllegalArgumentException(segments[i] + " is no reference in " + table);
                }
                String target = columns(table).get(column);
                prefix += "." + segments[i];
                String next = aliases.get(prefix);
                if (next == null) {
                    next = "t" + (aliases.size() + 1);
                    aliases.put(prefix, next);
                    joins.append(" LEFT JOIN ").append(target).append(' ').append(next)
                            .append(" ON ").append(next).append(".FID = ").append(alias).append('.').append(column);
                }
                alias = next;
                table = target;
            }
            return alias + "." + EntityStore.column(table, segments[segments.length - 1]);
        }
    }

    /** Flat rows of an entity by the given paths; a reference gives its id. */
    static List<Map<String, Object>> select(String entity, List<String> paths, QFilter[] filters, String orderBy, int top) {
        Select select = new Select(table(entity));
        StringJoiner columns = new StringJoiner(", ");
        for (int i = 0; i < paths.size(); i++) {
            columns.add(select.column(paths.get(i)) + " AS C" + i);
        }
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            String column = select.column(filter.getProperty());
            if ("in".equalsIgnoreCase(filter.getCP().trim())) {
                StringJoiner marks = new StringJoiner(",", column + " IN (", ")").setEmptyValue("1 = 0");
                for (Object value : values(filter.getValue())) {
                    marks.add("?");
                    params.add(value);
                }
                where.add(marks.toString());
            } else {
                where.add(column + " " + filter.getCP() + " ?");
                params.add(filter.getValue());
            }
        }
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.trim().split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.add(select.column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
        String sql = "SELECT " + columns + " FROM " + select.root + " t0" + select.joins + where + order
                + (top > 0 ? " LIMIT " + top : "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : DB.rows(sql, params.toArray())) {
            Map<String, Object> named = new LinkedHashMap<>();
            for (int i = 0; i < paths.size(); i++) {
                named.put(paths.get(i).trim(), row.get("c" + i));
            }
            rows.add(named);
        }
        return rows;
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> values = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /**
     * Loads data objects with the listed fields, or all fields and entries when properties is
     * null. A bare reference is loaded as its target's object when read; "x.id" gives its id.
     */
    static DynamicObject[] load(String entity, String properties, QFilter[] filters, String orderBy, int top) {
        String table = table(entity);
        List<String> entries = entries(table);
        List<String> fields = new ArrayList<>();
        if (properties == null) {
            for (String column : columns(table).keySet()) {
                String field = column.substring(1).toLowerCase(Locale.ROOT);
                fields.add(columns(table).get(column) != null ? field.substring(0, field.length() - 2) : field);
            }
            fields.addAll(entries);
        } else {
            fields.addAll(Arrays.asList(properties.toLowerCase(Locale.ROOT).split(",")));
            fields.replaceAll(String::trim);
        }
        if (!fields.contains("id")) {
            fields.add(0, "id");
        }
        List<String> loadedEntries = new ArrayList<>(fields);
        loadedEntries.retainAll(entries);
        fields.removeAll(entries);
        List<Map<String, Object>> rows = select(entity, fields, filters, orderBy, top);
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = new DynamicObject(entity);
            for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                String field = cell.getKey();
                String reference = field.contains(".") ? null : referenceColumn(table, field);
                Object value = cell.getValue();
                if (reference != null) {
                    String target = columns(table).get(reference).substring(2).toLowerCase(Locale.ROOT);
                    obj.load(field + ".id", value);
                    obj.load(field, value == null ? null : (Supplier<DynamicObject>) () -> loadSingle(value, target, null));
                } else {
                    obj.load(field, value);
                }
            }
            for (String entry : loadedEntries) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.addAll(Arrays.asList(load(entity + "_" + entry, null,
                        new QFilter[] {new QFilter("parentid", "=", obj.getPkValue())}, "id", 0)));
                obj.load(entry, collection);
            }
            objects[i] = obj;
        }
        return objects;
    }

    static DynamicObject loadSingle(Object id, String entity, String properties) {
        DynamicObject[] objects = load(entity, properties, new QFilter[] {new QFilter("id", "=", id)}, null, 0);
        return objects.length == 0 ? null : objects[0];
    }

    /** Inserts or replaces the fields set on each object; one without an id gets a new id. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            obj.set("id", obj.getLong("id") == 0 ? DB.genLongId(table(obj.getEntityName())) : obj.getPkValue());
            write(obj, true);
        }
    }

    /** Writes only the fields set on each object. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            write(obj, false);
        }
    }

    private static void write(DynamicObject obj, boolean merge) {
        String table = table(obj.getEntityName());
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String field : obj.getChangedFields()) {
            Object value = obj.get(field);
            if (value instanceof DynamicObjectCollection || ("id".equals(field) && !merge)) {
                continue;
            }
            columns.add(column(table, field));
            params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        if (columns.isEmpty()) {
            return;
        }
        String sql;
        if (merge) {
            sql = "MERGE INTO " + table + " (" + String.join(", ", columns) + ") KEY (FID) VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        } else {
            sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE FID = ?";
            params.add(obj.getPkValue());
        }
        DB.update(null, sql, params.toArray());
    }
}
