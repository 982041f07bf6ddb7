/*
 * Joins by a nested loop, matching keys by their string forms, so a null left key never matches;
 * only the selected fields are kept.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Stand-in of the host platform (kd.bos):  an inner join of two data sets on one field each, made at finish(). */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField.toLowerCase(Locale.ROOT);
        this.rightField = rightField.toLowerCase(Locale.ROOT);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields == null ? new String[0] : leftFields;
        this.rightSelect = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left.rows) {
            for (Map<String, Object> r : right.rows) {
                if (l.get(leftField) != null && Objects.equals(String.valueOf(l.get(leftField)), String.valueOf(r.get(rightField)))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    copy(l, leftSelect, row);
                    copy(r, rightSelect, row);
                    rows.add(row);
                }
            }
        }
        return new DataSet(rows);
    }

    private static void copy(Map<String, Object> from, String[] fields, Map<String, Object> to) {
        for (String field : fields) {
            String key = field.toLowerCase(Locale.ROOT);
            to.put(key, from.get(key));
        }
    }
}
