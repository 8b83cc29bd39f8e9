package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's data set builder.
 */
public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(rowMeta, values.clone()));
        return this;
    }

    /**
     * Takes the row's values by this builder's column names.
     */
    public DataSetBuilder append(Row row) {
        Field[] fields = rowMeta.getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return append(values);
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
