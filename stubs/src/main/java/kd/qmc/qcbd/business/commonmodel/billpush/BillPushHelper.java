package kd.qmc.qcbd.business.commonmodel.billpush;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Replacement of the quality base-data app's push from an inventory model bill (exedetail rows)
 * to inspection plan bills: one plan per inspection org, one materialentry row per detail.
 */
public class BillPushHelper {

    public static BillPushResult autoPush(String srcEntity, String targetEntity, Long srcId, Object pushOption,
                                          Map<String, String> customParams) {
        DynamicObject src = MemoryStore.find(srcId);
        if (null == src) {
            return new BillPushResult(String.format("No %s %s to push.", srcEntity, srcId), new ArrayList<>());
        }
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (DynamicObject detail : src.getDynamicObjectCollection("exedetail")) {
            DynamicObject org = detail.getDynamicObject("inspecorg");
            if (null == org) {
                continue;
            }
            DynamicObject target = targets.computeIfAbsent(org.getPkValue(), key -> {
                DynamicObject bill = new DynamicObject(MetadataServiceHelper.getDataEntityType(targetEntity));
                bill.set("org", org);
                bill.set("srcbillid", srcId);
                return bill;
            });
            DynamicObjectCollection entry = target.getDynamicObjectCollection("materialentry");
            DynamicObject row = entry.addNew();
            detail.getProperties().forEach((name, value) -> {
                if (!"id".equals(name)) {
                    row.set(name, value);
                }
            });
            row.set("seq", entry.size());
            row.set("nowinvid", detail.get("inventoryid"));
            row.set("invfrezstatus", "");
            row.set("checkcomstatus", "");
        }
        if (targets.isEmpty()) {
            return new BillPushResult(String.format("%s %s has no row with an inspection org to push to %s.",
                    srcEntity, srcId, targetEntity), new ArrayList<>());
        }
        List<DynamicObject> targetBills = new ArrayList<>(targets.values());
        SaveServiceHelper.save(targetBills.toArray(new DynamicObject[0]));
        return new BillPushResult(null, targetBills);
    }
}
