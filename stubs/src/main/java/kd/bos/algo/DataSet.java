package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data set: rows read once, in order.
 */
public class DataSet {

    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    /**
     * Releases the rows not yet read.
     */
    public void close() {
        next = rows.size();
    }

    /**
     * The rows not yet read, kept for reading again.
     */
    public CachedDataSet cache(CacheHint cacheHint) {
        return new CachedDataSet(rowMeta, new ArrayList<>(remaining()));
    }

    /**
     * The rows not yet read that pass the filter, given as the text of a QFilter.
     */
    public DataSet filter(String expression) {
        QFilter filter = QFilter.parse(expression);
        List<Row> passed = new ArrayList<>();
        for (Row row : remaining()) {
            if (filter.test(row::get)) {
                passed.add(row);
            }
        }
        return new DataSet(rowMeta, passed);
    }

    private List<Row> remaining() {
        List<Row> remaining = rows.subList(next, rows.size());
        next = rows.size();
        return remaining;
    }
}
