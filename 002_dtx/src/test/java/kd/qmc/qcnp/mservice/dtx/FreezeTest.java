/*
 * Tests the freeze side. The constructor saves one balance of 50 and a plan with two entries on
 * it, each applying 20: the first under an inspection scheme that freezes stock, the second under
 * one that does not. The tests pass plans through InvPlatformHelper.getNeedFreezeOrUnFreezePara
 * into QcnpFreezeServiceHelper and check the entry freeze statuses and the locked quantity in
 * im_inv_lock. Separate tests check the audit message parsing and the shelf-life update.
 */
package kd.qmc.qcnp.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InspectResultJsonHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InvPlatformHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.QcnpFreezeServiceHelper;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 to 5: freeze stock for plan entries, unfreeze it when their inspection is done, adjust
 * shelf life.
 */
class FreezeTest {

    private final QcnpFreezeServiceHelper helper = new QcnpFreezeServiceHelper();
    private final DynamicObject balance;
    private final DynamicObject plan;

    FreezeTest() {
        // Clears MemoryStore so each test starts with only this balance, the two inspection
        // schemes and the plan.
        MemoryStore.clear();
        balance = save("im_inv_realbalance", "material", 1L, "org", 2L, "qty", new BigDecimal(50));
        DynamicObject freezing = save("qcbd_inspectscheme", "inspectfreezeinv", Boolean.TRUE);
        plan = new DynamicObject(new MainEntityType("qcnp_invinspectplan"));
        // The freezing scheme goes to the first entry and the non-freezing one to the second,
        // which fixes the order statuses() reports.
        for (Object scheme : new Object[]{freezing, save("qcbd_inspectscheme", "inspectfreezeinv", Boolean.FALSE)}) {
            DynamicObject row = plan.getDynamicObjectCollection("materialentry").addNew();
            row.set("nowinvid", balance.getPkValue());
            row.set("applyqty", new BigDecimal(20));
            // Both entries start with empty freeze and completion statuses.
            row.set("invfrezstatus", "");
            row.set("checkcomstatus", "");
            row.set("execcasenum", scheme);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    private static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(new MainEntityType(entityName));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private DynamicObject[] plans() {
        return BusinessDataServiceHelper.load("qcnp_invinspectplan", "*", null);
    }

    /**
     * Freeze statuses of the first plan's entries, in entry order.
     */
    private List<Object> statuses() {
        return Arrays.asList(plans()[0].getDynamicObjectCollection("materialentry").stream()
                .map(x -> x.get("invfrezstatus")).toArray());
    }

    /**
     * Sums every lock row on the balance, so a second lock for the same entry would show as 40.
     */
    private int lockedQty() {
        return MemoryStore.query("im_inv_lock", new QFilter("balance", "=", balance.getPkValue()).toArray())
                .stream().mapToInt(x -> x.getInt("qty")).sum();
    }

    @Test
    void freezeAndUnfreezeChangeTheStatusesAndLocks() throws Exception {
        // freezeInv changes only the first entry, whose scheme freezes stock: its status becomes
        // "A" with a lock of 20.
        Map<Long, List<Long>> paraMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans(), "");
        helper.freezeInv(paraMap, helper.getDynamicObjects(paraMap));

        assertEquals(Arrays.asList("A", ""), statuses());
        assertEquals(20, lockedQty());

        DynamicObject[] plans = plans();
        // Marks both entries' inspection complete; the map is then built with "A".
        plans[0].getDynamicObjectCollection("materialentry").forEach(x -> x.set("checkcomstatus", "A"));
        SaveServiceHelper.save(plans);
        paraMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans(), "A");
        // Freezing again with that map leaves the lock at 20, so an entry that is already frozen
        // is not locked twice.
        helper.freezeInv(paraMap, helper.getDynamicObjects(paraMap));
        assertEquals(20, lockedQty());
        // Unfreezing clears the first entry's status and releases its whole lock.
        helper.unfreezeInv(paraMap, helper.getDynamicObjects(paraMap));

        assertEquals(Arrays.asList("", ""), statuses());
        assertEquals(0, lockedQty());
    }

    @Test
    void aFailingTryRollsBackAndThrows() {
        DynamicObject[] plans = plans();
        // Points the freezing entry at a balance that does not exist, so the freeze try fails.
        plans[0].getDynamicObjectCollection("materialentry").get(0).set("nowinvid", 999L);
        SaveServiceHelper.save(plans);
        Map<Long, List<Long>> paraMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans, "");

        KDBizException error = assertThrows(KDBizException.class,
                () -> helper.freezeInv(paraMap, helper.getDynamicObjects(paraMap)));

        assertEquals("对应的库存请检单冻结失败。", error.getMessage());
        // Nothing is half done: the statuses stay empty and no lock is left.
        assertEquals(Arrays.asList("", ""), statuses());
        assertEquals(0, lockedQty());
    }

    @Test
    void getParaMapKeepsTheAuditsOfInspectionResultsFromPlans() {
        // Entry 10 appears twice here and is expected only once in the result.
        String bills = "[{'srcbillid':'1','srcbillentryid':'10'},{'srcbillid':'1','srcbillentryid':'10'},"
                + "{'srcbillid':'1','srcbillentryid':'11'},{'srcbillid':'2','srcbillentryid':'20'}]";
        String other = "[{'srcbillid':'3','srcbillentryid':'30'}]";
        String message = "{'operate':'%s','metakey':'%s','ck_srcsystem':'%s','ck_srcentitynumber':'%s','srcbills':%s}";
        // Only the first message passes every check: operate audit, metakey qcnp_invbalinspec,
        // ck_srcsystem inv and ck_srcentitynumber qcnp_invinspectplan; each of the others differs
        // in one of these and is ignored.
        JSONArray messages = JSON.parseArray("[" + String.join(",",
                String.format(message, "audit", "qcnp_invbalinspec", "inv", "qcnp_invinspectplan", bills),
                String.format(message, "unaudit", "qcnp_invbalinspec", "inv", "qcnp_invinspectplan", bills),
                String.format(message, "submit", "qcnp_invbalinspec", "inv", "qcnp_invinspectplan", other),
                String.format(message, "audit", "qcnp_other", "inv", "qcnp_invinspectplan", other),
                String.format(message, "audit", "qcnp_invbalinspec", "mm", "qcnp_invinspectplan", other),
                String.format(message, "audit", "qcnp_invbalinspec", "inv", "qcnp_other", other)) + "]");

        // Ids are parsed from strings into Longs and grouped by plan id, with entries in the order
        // first seen.
        Map<Long, List<Long>> expected = new HashMap<>();
        expected.put(1L, Arrays.asList(10L, 11L));
        expected.put(2L, Collections.singletonList(20L));
        assertEquals(expected, InspectResultJsonHelper.getParaMap(messages));
    }

    @Test
    void checkShelfLifeSetsTheExpiryDates() {
        Date expiry = new Date(4102444800000L);
        Map<String, Object> item = new HashMap<>();
        item.put("id", balance.getPkValue());
        item.put("expirydate", expiry);
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("id", 999L);

        // Results are keyed by the id as a string, each a map holding success; an unknown id gives
        // false rather than an exception.
        Map<String, Object> results = InvPlatformHelper.checkShelfLife(Arrays.asList(item, unknown));

        assertEquals(Collections.singletonMap("success", true), results.get(String.valueOf(balance.getPkValue())));
        assertEquals(Collections.singletonMap("success", false), results.get("999"));
        // The new expiry date is written to the stored balance.
        assertEquals(expiry, MemoryStore.find(balance.getPkValue()).getDate("expirydate"));
    }
}
