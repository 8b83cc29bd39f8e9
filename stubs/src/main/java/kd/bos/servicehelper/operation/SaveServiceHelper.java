package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's save service: new bills and entry rows get their ids.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            MemoryStore.save(obj);
        }
        return dataEntities;
    }

    /**
     * The option is ignored and nothing is validated, unlike the platform's save operation.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            ids.add(obj.getPkValue());
        }
        return new OperationResult(ids);
    }
}
