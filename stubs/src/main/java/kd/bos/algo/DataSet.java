package kd.bos.algo;

import java.util.List;
import java.util.Map;

/** Stand-in of the host platform (kd.bos):  rows read in order, held in memory, with lower-case field names. */
public class DataSet implements AutoCloseable {

    final List<Map<String, Object>> rows;
    private int position;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return new Row(rows.get(position++));
    }

    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
    }
}
