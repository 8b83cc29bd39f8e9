/*
 * Builds the fixture every test in this package starts from: records saved into a freshly cleared
 * MemoryStore, and a request context set to a non-admin planner in stockOrg. balance, stockScheme
 * and materialScheme add stock and schemes on top. The static save, all and reload helpers write
 * and read any entity by name.
 */
package kd.qmc.qcnp.business.helper.datasource;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;

/**
 * The data the tests run on: a stock org whose inspection org is qcOrg, a planner allowed to see
 * the stock org, three materials with inspection configs (the third in a group) and their stock.
 */
class TestData {

    /**
     * Fixed once when the class loads, so every due date in a test run is measured from the same
     * day.
     */
    static final Date TODAY = KDDateUtils.today();

    final DynamicObject stockOrg;
    final DynamicObject qcOrg;
    final DynamicObject otherOrg;
    final DynamicObject[] materials = new DynamicObject[3];
    final DynamicObject group;
    final DynamicObject warehouse;

    TestData() {
        // Clears records left by an earlier test, so counts such as all("qcnp_imminv_model") start
        // at zero.
        MemoryStore.clear();
        stockOrg = save("bos_org", "number", "STOCK");
        qcOrg = save("bos_org", "number", "QC");
        otherOrg = save("bos_org", "number", "OTHER");
        // The only org relation: stockOrg may push to qcOrg, so a stock scheme whose quaorg is
        // stockOrg is refused.
        save("bos_org_relation", "fromorg", stockOrg, "toorg", qcOrg, "viewtype", "06");
        // The user's only permitted org is stockOrg, which keeps otherOrg stock out of runs for
        // this non-admin user.
        DynamicObject user = new DynamicObject(new MainEntityType("bos_user"));
        user.getDynamicObjectCollection("permorgs").addNew().set("org", stockOrg);
        SaveServiceHelper.save(new DynamicObject[]{user});
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setOrgId(stockOrg.getLong("id"));
        DynamicObject unit = save("bd_measureunits", "number", "PCS");
        for (int i = 0; i < materials.length; i++) {
            materials[i] = save("bd_material", "number", "M" + i, "name", "Material " + i, "baseunit", unit,
                    "status", "C", "enable", "1");
            // Gives each material an enabled inspection config with stockflg "1".
            save("bd_inspect_cfg", "masterid", materials[i], "status", "C", "enable", "1", "stockflg", "1");
        }
        group = save("bd_materialgroup", "number", "G");
        // Only materials[2] is in the group; the others have no group detail row.
        save("bd_materialgroupdetail", "material", materials[2], "group", group);
        warehouse = save("bd_warehouse", "number", "WH", "name", "Main store");
    }

    /**
     * Sets the quantity, available and base quantities all to qty and the second quantity to zero,
     * in the shared warehouse.
     */
    DynamicObject balance(DynamicObject material, DynamicObject org, int qty, Date produceDate) {
        BigDecimal quantity = BigDecimal.valueOf(qty);
        return save("im_inv_realbalance", "material", material, "warehouse", warehouse, "org", org,
                "baseunit", material.get("baseunit"), "qty", quantity, "avbqty", quantity, "baseqty", quantity,
                "avbbaseqty", quantity, "qty2nd", BigDecimal.ZERO, "producedate", produceDate);
    }

    /**
     * A stock scheme: first inspection from the produce date, every months (cycle "A") or days
     * (cycle "B"), with no lead time; the apply quantity is the available one.
     */
    DynamicObject stockScheme(String cycle, int length, DynamicObject quaOrg) {
        // Sets longmon and longday to the same length so either cycle can read it; the number
        // depends only on the cycle.
        return save(InventoryInspHelper.SCHEME_ENTITY, "number", "A-" + cycle, "datasource", "A",
                "inspectnumstyle", "B", "quaorg", quaOrg, "inspectcyscle", cycle, "longmon", length,
                "longday", length, "inspectleadtime", 0, "firstinspectdate", "A");
    }

    /**
     * The group is set by id alone, with fbasedataid null, so any id works, including -1 or one
     * with no group record.
     */
    DynamicObject materialScheme(Object groupId) {
        DynamicObject scheme = new DynamicObject(new MainEntityType(InventoryInspHelper.SCHEME_ENTITY));
        scheme.set("number", "B");
        scheme.set("datasource", "B");
        scheme.set("inspectnumstyle", "A");
        scheme.set("applyorg", stockOrg);
        DynamicObject row = scheme.getDynamicObjectCollection("matergrpsel").addNew();
        row.set("pkid", 0L);
        row.set("fbasedataid", null);
        row.set("fbasedataid_id", groupId);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    /**
     * Takes alternating field names and values; an odd count throws ArrayIndexOutOfBoundsException
     * when it reads the missing value.
     */
    static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(new MainEntityType(entityName));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject[] all(String entityName) {
        return BusinessDataServiceHelper.load(entityName, "*", null);
    }

    /**
     * Loads a fresh copy by primary key to see what a run saved; it fails with an index error if
     * the record is gone.
     */
    static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.load(obj.getDataEntityType().getName(), "*",
                new QFilter("id", "=", obj.getPkValue()).toArray())[0];
    }
}
