package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a cached data set: its rows can be read by position and again as new data sets.
 */
public class CachedDataSet {

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Row> rows;

    public CachedDataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int count) {
        return new ArrayList<>(rows.subList(start, start + count));
    }

    public DataSet toDataSet(Algo algo, boolean closeCacheAfterRead) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    public void close() {
        rows.clear();
    }
}
