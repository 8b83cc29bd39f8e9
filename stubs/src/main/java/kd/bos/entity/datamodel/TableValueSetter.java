package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rows to create in an entry: field names, then values in that order.
 */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    List<String> getFields() {
        return fields;
    }

    List<Object[]> getRows() {
        return rows;
    }
}
