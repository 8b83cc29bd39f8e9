package kd.qmc.qcbd.business.commonmodel.billpush;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Replacement of the quality base-data app's push result.
 */
public class BillPushResult {

    private final String errMsg;
    private final List<DynamicObject> targetBillObjs;

    public BillPushResult(String errMsg, List<DynamicObject> targetBillObjs) {
        this.errMsg = errMsg;
        this.targetBillObjs = targetBillObjs;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<DynamicObject> getTargetBillObjs() {
        return targetBillObjs;
    }
}
