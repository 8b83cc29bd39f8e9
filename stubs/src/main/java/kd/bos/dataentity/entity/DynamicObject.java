package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's data object: properties in the order they were first set. A
 * reference field holds the referenced object, or its id, which getDynamicObject resolves from
 * the store. Typed getters give the field type's empty value for a property never set.
 */
public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * The properties set so far, in order, read-only.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(values);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = values.get(name);
        return null == value ? "" : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return null == value ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = values.get(name);
        return null == value ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return null == value ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject || null == value ? (DynamicObject) value : MemoryStore.find(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(new MainEntityType(key)));
    }

    /**
     * A copy that owns copies of its entry rows and shares the referenced objects.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = copy.getDynamicObjectCollection(name);
                rows.forEach(row -> rowsCopy.add(row.copy()));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
