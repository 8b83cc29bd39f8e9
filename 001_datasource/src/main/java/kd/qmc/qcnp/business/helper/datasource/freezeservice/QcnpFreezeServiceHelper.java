/*
 * Freezes or unfreezes inventory for inspection-plan entries inside a TCC distributed transaction.
 * getDynamicObjects loads the plans for a request's bill ids, with the entry fields the status
 * checks read. Those plans and the same request then go to freezeInv or unfreezeInv. getDealMap
 * keeps only the requested entries whose statuses allow the action, and the result is wrapped in
 * FreezeParam for DtxFreezeService or DtxUnFreezeService. A failing Try is rolled back and
 * reported as a localized KDBizException.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.dtxmodel.FreezeParam;

public class QcnpFreezeServiceHelper {

    /**
     * These flag values are compared in getDealMap to choose which entry check applies.
     */
    private static final String FREEZE = "freeze";
    private static final String UNFREEZE = "unfreeze";
    /**
     * 冻结方法  qcnp_invinspectplan
     */
    public void freezeInv(Map<Long, List<Long>> paraMap, DynamicObject[] planObjArr) throws Exception {
        // An empty request returns before any session is opened.
        if (paraMap.isEmpty()) {
            return;
        }
        Map<Long, List<Long>> mapList = getDealMap(paraMap, planObjArr, FREEZE);
        FreezeParam freezeParam = new FreezeParam();
        freezeParam.setFreezeParamMap(mapList);
        //开启分布式事务
        TCCSession session = DtxFactory.createTCC("qcnp_event_freeze");
        try {
            // If Try throws, the session is rolled back and a KDBizException with a localized
            // message is thrown, so commit is reached only after Try returns normally.
            session.Try("qmc", "qcnp", "DtxFreezeService", freezeParam);
        } catch (Exception e) {
            session.rollback();
            String finStr = ResManager.loadKDString("对应的库存请检单冻结失败。", "QcnpFreezeServiceHelper_1", "qmc-qcnp-business");
            throw new KDBizException(finStr);
        }
        session.commit();
    }

    /**
     * 解冻方法     qcnp_invinspectplan
     */
    public void unfreezeInv(Map<Long, List<Long>> paraMap, DynamicObject[] planObjArr) throws Exception {
        // An empty request returns before any session is opened.
        if (paraMap.isEmpty()) {
            return;
        }
        Map<Long, List<Long>> mapList = getDealMap(paraMap, planObjArr, UNFREEZE);
        FreezeParam freezeParam = new FreezeParam();
        freezeParam.setFreezeParamMap(mapList);
        //开启分布式事务
        TCCSession session = DtxFactory.createTCC("qcnp_event_unfreeze");
        try {
            session.Try("qmc", "qcnp", "DtxUnFreezeService", freezeParam);
        } catch (Exception e) {
            session.rollback();
            String finStr = ResManager.loadKDString("对应的库存请检单解冻失败。", "QcnpFreezeServiceHelper_0", "qmc-qcnp-business");
            throw new KDBizException(finStr);
        }
        session.commit();
    }

    /**
     * For each plan, only the entries listed under that plan's id in paraMap are checked, with the
     * check chosen by flag. For example, paraMap {100:[1,2]} and plan 100 with entries 1, 2 and 3
     * ignores entry 3; if only entry 1 passes, the result is {100:[1]}. Plans with no passing
     * entry are omitted.
     */
    private Map<Long, List<Long>> getDealMap(Map<Long, List<Long>> paraMap, DynamicObject[] planObjArr, String flag) {
        Map<Long, List<Long>> returnMap = new HashMap<>(16);
        for (DynamicObject obj : planObjArr) {
            List<Long> idList = new ArrayList<>();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("materialentry");
            Long id = obj.getLong("id");
            List<Long> entryIdList = paraMap.get(id);
            for (DynamicObject entry : entryCol) {
                Long entryId = entry.getLong("id");
                if (!entryIdList.contains(entryId)) {
                    continue;
                }
                if (FREEZE.equals(flag)) {
                    getNeedToFreezeInvId(idList, entry);
                }
                if (UNFREEZE.equals(flag)) {
                    getNeedToUnfreezeInvId(idList, entry);
                }
            }
            if (!idList.isEmpty()) {
                returnMap.put(id, idList);
            }
        }
        return returnMap;
    }

    /**
     * Returns null rather than an empty array for an empty request, so callers must check. The
     * selected fields include invfrezstatus, checkcomstatus and execcasenum, which the freeze and
     * unfreeze checks read.
     */
    public DynamicObject[] getDynamicObjects(Map<Long, List<Long>> paraMap) {
        if (paraMap.isEmpty()) {
            return null;
        }
        Set<Long> mainIdSet = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : paraMap.entrySet()) {
            mainIdSet.add(entry.getKey());
        }
        DynamicObject[] planObjArr = BusinessDataServiceHelper.load("qcnp_invinspectplan",
                        "id, materialentry.id, materialentry.invfrezstatus , materialentry.scsystem, " +
                                "materialentry.checkcomstatus, materialentry.nowinvid, materialentry.execcasenum," +
                                "baseqty, bcheckcomqty, checkcomqty, qualifbaseqty, unqualifbaseqty, inspresult, " +
                                "invmodqtybase, subentryentity.id",
                        new QFilter[]{new QFilter("id", "in", mainIdSet)});
        return planObjArr;
    }

    /**
     * An entry qualifies for freezing only if it has an execution scheme with inspectfreezeinv
     * true and both invfrezstatus and checkcomstatus are empty strings.
     */
    private void getNeedToFreezeInvId(List<Long> idList, DynamicObject entry) {
        DynamicObject execScheme = entry.getDynamicObject("execcasenum");
        if (Objects.isNull(execScheme)) {
            return;
        }
        if ("".equals(entry.getString("invfrezstatus"))
                && "".equals(entry.getString("checkcomstatus"))
                && execScheme.getBoolean("inspectfreezeinv")) {
            Long id = entry.getLong("id");
            idList.add(id);
        }
    }

    /**
     * An entry qualifies for unfreezing when invfrezstatus and checkcomstatus both equal "A"; the
     * execution scheme is not consulted here.
     */
    private void getNeedToUnfreezeInvId(List<Long> idList, DynamicObject entry) {
        if ("A".equals(entry.getString("invfrezstatus"))
                && "A".equals(entry.getString("checkcomstatus"))
        ) {
            Long id = entry.getLong("id");
            idList.add(id);
        }
    }
}
