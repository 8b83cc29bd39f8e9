package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's queries: rows of the selected names, where a reference gives its id
 * and "a.b" reads b of the referenced object.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new MainEntityType(entityName));
        String[] fields = fields(selectFields);
        for (DynamicObject obj : MemoryStore.query(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : fields) {
                row.set(field, MemoryStore.read(obj, field));
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        String[] fields = fields(selectFields);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields, null);
        List<DynamicObject> objs = MemoryStore.query(entityName, filters);
        if (null != orderBy) {
            // Only one field is sorted, always ascending; a "desc" suffix or a comma list, which
            // the platform accepts, is taken as part of the property name here.
            objs.sort(Comparator.comparing(obj -> (Comparable) MemoryStore.read(obj, orderBy.trim()),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = MemoryStore.read(obj, fields[i]);
            }
            rows.add(new Row(rowMeta, values));
        }
        return new DataSet(rowMeta, rows);
    }

    private static String[] fields(String selectFields) {
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }
}
