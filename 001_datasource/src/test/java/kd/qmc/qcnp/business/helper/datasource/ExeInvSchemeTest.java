/*
 * Checks the scheduled path end to end. Each test saves stock and schemes through TestData and
 * runs ImmInvModelHelper.exeInvScheme on the scheme ids. It then reads back the created inspection
 * plans, the schemes' exestatus and exemessage log, and the qcnp_invinsp_info records. The asserts
 * fix which rows are due, how the apply quantity follows locks, how a refused scheme is undone
 * without stopping the next one, and how the user's org permissions narrow the stock.
 */
package kd.qmc.qcnp.business.helper.datasource;

import static kd.qmc.qcnp.business.helper.datasource.TestData.TODAY;
import static kd.qmc.qcnp.business.helper.datasource.TestData.all;
import static kd.qmc.qcnp.business.helper.datasource.TestData.reload;
import static kd.qmc.qcnp.business.helper.datasource.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MemoryStore;
import org.junit.jupiter.api.Test;

/**
 * Job 1: ImmInvModelHelper.exeInvScheme as a scheduled run calls it.
 */
class ExeInvSchemeTest {

    /**
     * JUnit 5 makes a new instance for each test method, so each test gets a fresh TestData, whose
     * constructor clears MemoryStore and resets the current user and org.
     */
    private final TestData data = new TestData();

    /**
     * Passes the schemes' primary keys in argument order; the tests read the returned plan ids in
     * that same order, the first plan belonging to the first scheme that produced one.
     */
    private static List<Long> run(DynamicObject... schemes) {
        return ImmInvModelHelper.exeInvScheme(Arrays.stream(schemes).map(x -> (Long) x.getPkValue())
                .collect(Collectors.toList()));
    }

    private static DynamicObjectCollection planRows(Object planId) {
        return MemoryStore.find(planId).getDynamicObjectCollection("materialentry");
    }

    @Test
    void pushesTheDueRowsOfBothSourcesWithTheirLiveQuantities() {
        // Due stock: 100 on hand and produced a year ago, so a 6-month cycle has passed; the lock
        // of 30 below leaves 70 to apply while qty stays 100.
        DynamicObject due = data.balance(data.materials[0], data.stockOrg, 100, KDDateUtils.addMonths(TODAY, -12));
        save("im_inv_lock", "balance", due.getPkValue(), "qty", 30, "baseqty", 30);
        // Produced a week ago, so it is not yet due on a 6-month cycle and is absent from the
        // plan.
        data.balance(data.materials[1], data.stockOrg, 40, KDDateUtils.addDays(TODAY, -7));
        // Already in check: its info record keeps it out of the plan, and its id is expected in
        // the scheme's exemessage.
        DynamicObject inCheck = data.balance(data.materials[0], data.stockOrg, 20, KDDateUtils.addMonths(TODAY, -12));
        DynamicObject inCheckInfo = save("qcnp_invinsp_info", "datasource", "A", "inventoryid", inCheck.getPkValue(),
                "incheck", Boolean.TRUE, "lastinspdate", KDDateUtils.addMonths(TODAY, -12));
        // Due by date but in otherOrg, which the planner has no permission on, so it is left out.
        data.balance(data.materials[0], data.otherOrg, 10, KDDateUtils.addMonths(TODAY, -12));
        DynamicObject stockScheme = data.stockScheme("A", 6, data.qcOrg);
        DynamicObject materialScheme = data.materialScheme(data.group.getPkValue());

        List<Long> planIds = run(stockScheme, materialScheme);

        assertEquals(2, planIds.size());
        DynamicObjectCollection stockRows = planRows(planIds.get(0));
        assertEquals(1, stockRows.size());
        DynamicObject row = stockRows.get(0);
        assertEquals(due.getPkValue(), row.get("nowinvid"));
        assertEquals(0, new BigDecimal(100).compareTo(row.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(70).compareTo(row.getBigDecimal("applyqty")));
        assertEquals(0, new BigDecimal(70).compareTo(row.getBigDecimal("avbqty")));
        // The plan is raised for the scheme's quaorg, qcOrg, not for the stock org.
        assertEquals(data.qcOrg.getPkValue(), MemoryStore.find(planIds.get(0)).getDynamicObject("org").getPkValue());
        // The material scheme's group holds only materials[2], so that is the material plan's row.
        assertEquals(data.materials[2].getPkValue(), planRows(planIds.get(1)).get(0).get("materialid"));

        assertEquals("A", reload(stockScheme).getString("exestatus"));
        assertTrue(reload(stockScheme).getString("exemessage").contains(String.valueOf(inCheck.getPkValue())));
        assertEquals("A", reload(materialScheme).getString("exestatus"));
        // Keys each in-check record by its source: stock records (source A) by inventoryid,
        // material records by materialid; the expected order is the existing record first, then
        // those the run adds.
        List<Object> inChecked = Arrays.stream(all("qcnp_invinsp_info")).filter(x -> x.getBoolean("incheck"))
                .map(x -> x.get("A".equals(x.get("datasource")) ? "inventoryid" : "materialid"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(inCheck.getPkValue(), due.getPkValue(), data.materials[2].getPkValue()), inChecked);
        // The run sets no new last inspection date on a record that was already in check.
        assertEquals(inCheckInfo.getDate("lastinspdate"), reload(inCheckInfo).getDate("lastinspdate"));
    }

    @Test
    void aRefusedSchemeIsUndoneAndLoggedWhileTheNextStillRuns() {
        data.balance(data.materials[0], data.stockOrg, 100, KDDateUtils.addMonths(TODAY, -12));
        // TestData relates stockOrg only to qcOrg, so a quaorg of stockOrg is refused with the
        // message checked below.
        DynamicObject refused = data.stockScheme("A", 6, data.stockOrg);
        DynamicObject materialScheme = data.materialScheme(data.group.getPkValue());

        List<Long> planIds = run(refused, materialScheme);

        assertEquals(1, planIds.size());
        // One plan and one qcnp_imminv_model remain in all: the refused scheme's records are
        // removed rather than left half written.
        assertEquals(1, all("qcnp_invinspectplan").length);
        assertEquals(1, all("qcnp_imminv_model").length);
        assertEquals(data.materials[2].getPkValue(), planRows(planIds.get(0)).get(0).get("materialid"));
        assertEquals("B", reload(refused).getString("exestatus"));
        assertTrue(reload(refused).getString("exemessage").contains("may not push to inspection org"));
        // No stock-source info record survives the refused scheme.
        assertTrue(Arrays.stream(all("qcnp_invinsp_info")).allMatch(x -> "B".equals(x.get("datasource"))));
    }

    @Test
    void aDayCycleLessTheLeadTimeDecidesWhichRowsAreDue() {
        // Day cycle of 30 with a lead time of 7: produced 25 days ago gives a next date 5 days
        // ahead, inside the 7-day lead, so it is due; produced 10 days ago gives 20 days ahead,
        // outside it.
        DynamicObject due = data.balance(data.materials[0], data.stockOrg, 5, KDDateUtils.addDays(TODAY, -25));
        data.balance(data.materials[1], data.stockOrg, 5, KDDateUtils.addDays(TODAY, -10));
        DynamicObject scheme = data.stockScheme("B", 30, null);
        scheme.set("inspectleadtime", 7);
        // The scheme is already saved, so the changed lead time must be saved again for
        // exeInvScheme, which gets only the id, to see it.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{scheme});

        List<Long> planIds = run(scheme);

        assertEquals(1, planIds.size());
        assertEquals(1, planRows(planIds.get(0)).size());
        assertEquals(due.getPkValue(), planRows(planIds.get(0)).get(0).get("nowinvid"));
    }

    @Test
    void nothingDueOrNothingSelectedLogsWhy() {
        // Produced 10 days ago on a 30-day cycle with no lead time, so the next date is 20 days
        // off and nothing is due.
        data.balance(data.materials[0], data.stockOrg, 5, KDDateUtils.addDays(TODAY, -10));
        DynamicObject notDue = data.stockScheme("B", 30, null);
        // Group id -1 matches no group, so the material scheme selects nothing.
        DynamicObject noMaterial = data.materialScheme(-1L);

        assertTrue(run(notDue, noMaterial).isEmpty());

        assertEquals("B", reload(notDue).getString("exestatus"));
        assertEquals("当前时间不存在需要检验的数据，请检查执行方案是否配置正确。", reload(notDue).getString("exemessage"));
        assertEquals("不存在需要检验的数据，请检查执行方案是否配置正确。", reload(noMaterial).getString("exemessage"));
        // Neither scheme leaves a qcnp_imminv_model record behind.
        assertEquals(0, all("qcnp_imminv_model").length);
    }

    @Test
    void theNoGroupIdSelectsMaterialsOutsideAnyGroup() {
        // Gives materials[1] a group detail row with group 0 rather than a saved group.
        save("bd_materialgroupdetail", "material", data.materials[1], "group", 0L);

        // With this fixed group id the scheme is expected to pick materials[1], the material saved
        // under group 0 above.
        List<Long> planIds = run(data.materialScheme(1447104395471812609L));

        assertEquals(data.materials[1].getPkValue(), planRows(planIds.get(0)).get(0).get("materialid"));
    }

    @Test
    void anAdminSeesTheStockOfEveryOrg() {
        // Replaces the current user, whom TestData set to the planner, with a saved admin.
        DynamicObject admin = save("bos_user", "isadmin", Boolean.TRUE);
        RequestContext.get().setCurrUserId(admin.getLong("id"));
        // The only balance is in otherOrg, outside the planner's permissions, so finding it in the
        // plan shows the admin is not narrowed by org.
        DynamicObject elsewhere = data.balance(data.materials[0], data.otherOrg, 10, KDDateUtils.addMonths(TODAY, -12));

        List<Long> planIds = run(data.stockScheme("A", 6, data.qcOrg));

        assertEquals(elsewhere.getPkValue(), planRows(planIds.get(0)).get(0).get("nowinvid"));
    }

    @Test
    void setInvModelValueCopiesAPlanRowIntoAModelRow() {
        DynamicObject due = data.balance(data.materials[0], data.stockOrg, 100, KDDateUtils.addMonths(TODAY, -12));
        // Takes the first row of a real plan so every field the copy reads is filled.
        DynamicObject planRow = planRows(run(data.stockScheme("A", 6, data.qcOrg)).get(0)).get(0);
        DynamicObject modelRow = new DynamicObjectCollection(new MainEntityType("exedetail")).addNew();

        ImmInvModelHelper.setInvModelValue(planRow, modelRow, 3);

        // seq comes from the third argument, not from the plan row.
        assertEquals(3, modelRow.get("seq"));
        assertEquals(due.getPkValue(), modelRow.get("inventoryid"));
        assertEquals(data.materials[0].getPkValue(), modelRow.get("materialid"));
        assertEquals(data.warehouse.getPkValue(), modelRow.get("warehouse"));
        assertEquals(data.qcOrg.getPkValue(), modelRow.get("inspecorg"));
        assertEquals(data.stockOrg.getPkValue(), modelRow.get("invorg"));
        assertEquals(0, new BigDecimal(100).compareTo(modelRow.getBigDecimal("applyqty")));
        // The copy is expected to set inspres to "suc".
        assertEquals("suc", modelRow.get("inspres"));
    }
}
