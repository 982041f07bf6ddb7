package kd.bos.algo;

import java.util.Locale;
import java.util.Map;

/** Stand-in of the host platform (kd.bos):  a row of a data set; field names ignore case. */
public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase(Locale.ROOT));
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
