/*
 * Wraps the inventory freeze service reached through DispatchServiceHelper and keeps
 * inspection-plan entries in step with it. Three call methods invoke freeze, unfreeze and
 * checkShelfLife on FreezeInvokerService in mpscmm/mscommon. Each logs its arguments and reply and
 * returns the reply's data map. getNeedFreezeOrUnFreezePara builds the bill-id to entry-ids
 * request. updateFreezeStatus writes per-entry results, keyed by bill and entry id, back to the
 * entries and saves the bills.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvPlatformHelper {

    private static final Log logger = LogFactory.getLog(QcnpFreezeServiceHelper.class);

    /**
     * 库存组件冻结参数  qcnp_invinspectplan
     */
    public static Map<String, Object> callFreeze(Map<Long, List<Long>> param) {
        // The empty map is returned only when the service reply is null or empty; a reply without
        // a data key yields null instead.
        Map<String, Object> reMap = new HashMap<>(16);
        logger.info("调用库存冻结接口参数:" + param);
        // The request names the source entity qcnp_invinspectplan and the target
        // im_inv_realbalance, with param mapping bill ids to the entry ids to freeze.
        Map<String, Object> freezeResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "mscommon", "FreezeInvokerService", "freeze",
                new Object[]{"qcnp_invinspectplan", param, "im_inv_realbalance"});
        logger.info("调用库存冻结接口返回结果:" + freezeResultMap);
        if (!Objects.isNull(freezeResultMap) && !freezeResultMap.isEmpty()) {
            reMap = (Map<String, Object>) freezeResultMap.get("data");
        }
        return reMap;
    }

    /**
     * 库存组件解冻参数  qcnp_invinspectplan
     */
    public static Map<String, Object> callUnFreeze(Map<Long, List<Long>> param) {
        // Same return rules as callFreeze: an empty map for a null or empty reply, otherwise the
        // reply's data value, which may be null.
        Map<String, Object> reMap = new HashMap<>(16);
        logger.info("调用库存解冻接口参数:" + param);
        // Identical request shape to callFreeze, sent to the unfreeze method.
        Map<String, Object> unFreezeResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "mscommon", "FreezeInvokerService", "unfreeze",
                new Object[]{"qcnp_invinspectplan", param, "im_inv_realbalance"});
        logger.info("调用库存解冻接口返回结果:" + unFreezeResultMap);
        if (!Objects.isNull(unFreezeResultMap) && !unFreezeResultMap.isEmpty()) {
            reMap = (Map<String, Object>) unFreezeResultMap.get("data");
        }
        return reMap;
    }

    /**
     * 库存组件保质期调整 qcnp_invinspectplan
     */
    public static Map<String, Object> checkShelfLife(List<Map<String, Object>> param) {
        // The whole list is passed as the single service argument; the return rules match
        // callFreeze.
        Map<String, Object> reMap = new HashMap<>(16);
        logger.info("调用保质期调整接口参数:" + param);
        Map<String, Object> checkShelfLifeResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "mscommon", "FreezeInvokerService", "checkShelfLife",
                new Object[]{param});
        logger.info("调用保质期调整返回结果:" + checkShelfLifeResultMap);
        if (!Objects.isNull(checkShelfLifeResultMap) && !checkShelfLifeResultMap.isEmpty()) {
            reMap = (Map<String, Object>) checkShelfLifeResultMap.get("data");
        }
        return reMap;
    }

    /**
     * 更新库存组件冻结状态方法
     */
    public static void updateFreezeStatus(DynamicObject[] dataEntitys, Map<String, Object> resMap, String freeze) {
        // Each entry's result is looked up under "billId_entryId", e.g. bill 100, entry 3 gives
        // "100_3". Entries with no result are left as they are, and only a success of true sets
        // invfrezstatus to the given value.
        for (DynamicObject dyn : dataEntitys) {
            Long id = dyn.getLong("id");
            DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                Long entryId = entry.getLong("id");
                String key = id + "_" + entryId;
                Map<String, Object> res = (Map<String, Object>) resMap.get(key);
                if (Objects.isNull(res)) {
                    continue;
                }
                Boolean flag = (Boolean) res.get("success");
                if (flag) {
                    entry.set("invfrezstatus", freeze);
                }
            }
        }
        // Every passed bill is saved, including bills where no entry changed.
        SaveServiceHelper.save(dataEntitys);
    }

    /**
     * 获取需要冻结或者解冻的参数
     */
    public static Map<Long, List<Long>> getNeedFreezeOrUnFreezePara(DynamicObject[] dataEntitys, String freezeFlag) {
        // Selects entries whose execution scheme has inspectfreezeinv set and whose invfrezstatus
        // equals freezeFlag. Entries without an execution scheme are skipped, and bills with no
        // selected entry are left out of the map.
        Map<Long, List<Long>> paraMap = new HashMap<>();
        for (DynamicObject dyn : dataEntitys) {
            Long id = dyn.getLong("id");
            DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("materialentry");
            List<Long> entryIdList = new ArrayList<>();
            for (DynamicObject entry : entrys) {
                DynamicObject execcasenum = entry.getDynamicObject("execcasenum");
                if (Objects.isNull(execcasenum)) {
                    continue;
                }
                if (execcasenum.getBoolean("inspectfreezeinv")
                        && freezeFlag.equals(entry.getString("invfrezstatus"))) {
                    Long entryId = entry.getLong("id");
                    entryIdList.add(entryId);
                }
            }
            if (!entryIdList.isEmpty()) {
                paraMap.put(id, entryIdList);
            }
        }
        return paraMap;
    }
}
