package kd.bos.algo;

import java.util.Date;

/**
 * Stand-in for a data set row: values by column name.
 */
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    public Long getLong(String name) {
        Object value = get(name);
        return null == value ? null : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return null == value ? null : String.valueOf(value);
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return null == value || value instanceof Boolean ? (Boolean) value : "1".equals(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
