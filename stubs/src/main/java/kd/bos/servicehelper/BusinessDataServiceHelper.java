package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's loading of whole bills; all fields are loaded.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pkIds, MainEntityType type) {
        return toArray(MemoryStore.query(type.getName(), new QFilter("id", "in", pkIds).toArray()));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return toArray(MemoryStore.query(entityName, filters));
    }

    private static DynamicObject[] toArray(List<DynamicObject> rows) {
        return rows.toArray(new DynamicObject[0]);
    }
}
