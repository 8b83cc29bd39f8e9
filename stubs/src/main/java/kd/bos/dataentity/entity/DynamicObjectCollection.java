package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's collection of entry rows.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final MainEntityType rowType;

    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
