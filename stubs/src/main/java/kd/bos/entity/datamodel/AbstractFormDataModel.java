package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for a form's data model: the form's data object and its entries, in memory.
 */
public abstract class AbstractFormDataModel {

    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(MainEntityType type) {
        this.dataEntity = new DynamicObject(type);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /**
     * Holds back change events until endInit; no events are raised here.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<String> fields = valueSetter.getFields();
        for (Object[] values : valueSetter.getRows()) {
            DynamicObject row = entry.addNew();
            row.set("seq", entry.size());
            for (int i = 0; i < fields.size(); i++) {
                row.set(fields.get(i), values[i]);
            }
        }
    }
}
