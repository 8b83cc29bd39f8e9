package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in platform's database: saved objects by entity and id, in memory. Writes inside an
 * open transaction are undone when it rolls back.
 */
public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100001L);

    private MemoryStore() {
    }

    /**
     * Gives the object and its entry rows their ids where they have none, then stores a copy.
     */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        Map<Object, DynamicObject> table = table(obj.getDataEntityType().getName());
        DynamicObject before = table.put(obj.getPkValue(), obj.copy());
        onRollback(table, obj.getPkValue(), before);
    }

    public static synchronized void delete(String entityName, Object id) {
        Map<Object, DynamicObject> table = table(entityName);
        onRollback(table, id, table.remove(id));
    }

    /**
     * Copies of the entity's rows that pass all the filters (a null filter passes all).
     */
    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entityName).values()) {
            boolean pass = true;
            for (int i = 0; pass && null != filters && i < filters.length; i++) {
                pass = null == filters[i] || filters[i].test(path -> read(obj, path));
            }
            if (pass) {
                rows.add(obj.copy());
            }
        }
        return rows;
    }

    /**
     * A copy of the object with that id, whatever its entity, or null.
     */
    public static synchronized DynamicObject find(Object id) {
        for (Map<Object, DynamicObject> table : TABLES.values()) {
            for (DynamicObject obj : table.values()) {
                if (Objects.equals(String.valueOf(id), String.valueOf(obj.getPkValue()))) {
                    return obj.copy();
                }
            }
        }
        return null;
    }

    /**
     * A property's value as a query sees it: a reference gives its id, and "a.b" reads b of the
     * object that a references.
     */
    public static Object read(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (-1 == dot) {
            Object value = obj.get(path);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        DynamicObject ref = obj.getDynamicObject(path.substring(0, dot));
        return null == ref ? null : read(ref, path.substring(dot + 1));
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    private static void onRollback(Map<Object, DynamicObject> table, Object id, DynamicObject before) {
        TXHandle tx = TX.current();
        if (null != tx) {
            tx.onRollback(() -> {
                synchronized (MemoryStore.class) {
                    if (null == before) {
                        table.remove(id);
                    } else {
                        table.put(id, before);
                    }
                }
            });
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (null == id || 0L == ((Number) id).longValue()) {
            obj.set("id", NEXT_ID.getAndIncrement());
        }
        for (Object value : obj.getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
    }
}
