/*
 * Runs the component's five jobs in order on one small data set. saveDataSet saves orgs, a
 * planner, materials, stock and two schemes, and sets the request context. previewSchemes shows
 * each scheme's rows as a form would, and runSchemes pushes the due rows into inspection plans.
 * freezeStock freezes stock for the plans' entries, unfreezeAudited releases it from audit
 * messages, and adjustShelfLife rewrites expiry dates. Each later job reads what the earlier ones
 * saved, so the order in main matters.
 */
package kd.qmc.qcnp.example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;
import kd.qmc.qcnp.business.helper.datasource.AbstractDataSource;
import kd.qmc.qcnp.business.helper.datasource.ImmInvModelHelper;
import kd.qmc.qcnp.business.helper.datasource.args.InvGlobalArgs;
import kd.qmc.qcnp.business.helper.datasource.args.SchemeParamArgs;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InspectResultJsonHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InvPlatformHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.QcnpFreezeServiceHelper;

/**
 * Does the host's part: saves a small data set through the platform stand-in, sets the current
 * user and org, and runs the component's jobs through their entry points.
 */
public class InventoryInspectionExample {

    /**
     * Fixed when the class loads, so produce dates and the expiry dates in adjustShelfLife share
     * one reference day.
     */
    private static final Date TODAY = KDDateUtils.today();

    /**
     * Set by saveDataSet and read by the later jobs; they stay null until it has run.
     */
    private DynamicObject stockOrg;
    private DynamicObject inspectOrg;
    private DynamicObject[] materials;
    private DynamicObject[] balances;
    private DynamicObject stockScheme;
    private DynamicObject materialScheme;

    public static void main(String[] args) throws Exception {
        // Raises the root logger's level to WARNING so info logs do not mix with the printed
        // output.
        Logger.getLogger("").setLevel(Level.WARNING);
        InventoryInspectionExample example = new InventoryInspectionExample();
        // Must run first: it sets the current user and org that the other jobs read through
        // RequestContext.
        example.saveDataSet();
        example.previewSchemes();
        // The plan ids returned here are the only link the freeze and unfreeze jobs have to the
        // plans.
        List<Long> planIds = example.runSchemes();
        example.freezeStock(planIds);
        // Unfreezing depends on the freeze statuses that freezeStock saved.
        example.unfreezeAudited(planIds);
        example.adjustShelfLife();
    }

    private void saveDataSet() {
        stockOrg = save("bos_org", "number", "ORG-STOCK", "name", "Stock org");
        inspectOrg = save("bos_org", "number", "ORG-QC", "name", "Inspection org");
        // Lets stockOrg push plans to inspectOrg, the stock scheme's quaorg; ExeInvSchemeTest
        // shows that a quaorg with no relation is refused.
        save("bos_org_relation", "fromorg", stockOrg, "toorg", inspectOrg, "viewtype", "06");
        DynamicObject user = new DynamicObject(new MainEntityType("bos_user"));
        user.set("number", "planner");
        user.set("isadmin", Boolean.FALSE);
        // The planner is not an admin and may see only stockOrg, so the schemes see only stockOrg
        // stock.
        user.getDynamicObjectCollection("permorgs").addNew().set("org", stockOrg);
        SaveServiceHelper.save(new DynamicObject[]{user});

        DynamicObject unit = save("bd_measureunits", "number", "PCS");
        materials = new DynamicObject[3];
        for (int i = 0; i < materials.length; i++) {
            materials[i] = save("bd_material", "number", "MAT-" + (i + 1), "name", "Material " + (i + 1),
                    "org", stockOrg, "baseunit", unit, "status", "C", "enable", "1");
            // Gives each material an enabled inspection config with stockflg "1".
            save("bd_inspect_cfg", "masterid", materials[i], "status", "C", "enable", "1", "stockflg", "1");
        }
        DynamicObject group = save("bd_materialgroup", "number", "GRP-CHEM", "name", "Chemicals");
        // Only materials[2] is in the group the material scheme selects.
        save("bd_materialgroupdetail", "material", materials[2], "group", group);

        DynamicObject mainStore = save("bd_warehouse", "number", "WH-MAIN", "name", "Main store");
        DynamicObject coldStore = save("bd_warehouse", "number", "WH-COLD", "name", "Cold store");
        // Going by the due rule ExeInvSchemeTest checks, on a 6-month cycle with 5 days of lead
        // time the balances produced 12 and 8 months ago are due and the one produced 7 days ago
        // is not; the in-check record below holds back the one produced 9 months ago.
        balances = new DynamicObject[]{
                balance(materials[0], mainStore, "100", KDDateUtils.addMonths(TODAY, -12)),
                balance(materials[1], coldStore, "40", KDDateUtils.addMonths(TODAY, -8)),
                balance(materials[1], mainStore, "25", KDDateUtils.addMonths(TODAY, -9)),
                balance(materials[2], mainStore, "60", KDDateUtils.addDays(TODAY, -7))};
        // Marks balances[2] as already in check.
        save("qcnp_invinsp_info", "datasource", "A", "inventoryid", balances[2].getPkValue(),
                "incheck", Boolean.TRUE, "lastinspdate", KDDateUtils.addMonths(TODAY, -1));

        // Cycle "A" reads longmon, 6 months, with 5 days of lead time; filterstring_tag adds a
        // scheme filter keeping rows whose qty is above 0.
        stockScheme = save(InventoryInspHelper.SCHEME_ENTITY, "number", "SCH-STOCK", "datasource", "A",
                "inspectnumstyle", "B", "quaorg", inspectOrg, "inspectcyscle", "A", "longmon", 6,
                "inspectleadtime", 5, "firstinspectdate", "A",
                "filterstring_tag", "{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":0}]}");
        // Built field by field because its group row needs pkid, the group object and the group's
        // id.
        materialScheme = new DynamicObject(new MainEntityType(InventoryInspHelper.SCHEME_ENTITY));
        materialScheme.set("number", "SCH-MATERIAL");
        materialScheme.set("datasource", "B");
        materialScheme.set("inspectnumstyle", "A");
        materialScheme.set("applyorg", stockOrg);
        DynamicObject groupRow = materialScheme.getDynamicObjectCollection("matergrpsel").addNew();
        groupRow.set("pkid", 0L);
        groupRow.set("fbasedataid", group);
        groupRow.set("fbasedataid_id", group.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{materialScheme});

        // From here on the component reads this planner and stockOrg as the current user and org.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setOrgId(stockOrg.getLong("id"));
    }

    private DynamicObject balance(DynamicObject material, DynamicObject warehouse, String qty, Date produceDate) {
        BigDecimal quantity = new BigDecimal(qty);
        // unit and baseunit are both the material's base unit; lotnum comes from the warehouse
        // number, e.g. LOT-WH-MAIN, and the expiry date is two years after production.
        return save("im_inv_realbalance", "material", material, "warehouse", warehouse, "org", stockOrg,
                "unit", material.get("baseunit"), "baseunit", material.get("baseunit"), "qty", quantity,
                "avbqty", quantity, "baseqty", quantity, "avbbaseqty", quantity, "qty2nd", BigDecimal.ZERO,
                "avbqty2nd", BigDecimal.ZERO, "lotnum", "LOT-" + warehouse.getString("number"),
                "producedate", produceDate, "expirydate", KDDateUtils.addYears(produceDate, 2));
    }

    /**
     * Job 2: preview each scheme's rows as the form plugin does, with a form filter on the
     * warehouse and a fast-search value on the material's number and name.
     */
    private void previewSchemes() {
        System.out.println("== Job 2: preview the schemes' rows ==");
        // Form filters go to buildFilter as they are; fast-search values go through
        // formatFastFilter first.
        List<QFilter> formFilters = Collections.singletonList(new QFilter("warehouse.number", "=", "WH-MAIN"));
        // The fields before '#' and the text after it give like filters on the material's number
        // or name.
        List<QFilter> fastFilters = Collections.singletonList(
                new QFilter("fastfilter", "=", "materialid.number,materialid.name#Material"));
        for (DynamicObject scheme : new DynamicObject[]{stockScheme, materialScheme}) {
            // A new view and plugin for each scheme keep each scheme's plandetail rows and page
            // cache apart.
            FormView view = new FormView("qcnp_invinspectpreview");
            AbstractFormPlugin plugin = new AbstractFormPlugin() {
            };
            plugin.setView(view);
            System.out.printf("scheme %s, warehouse WH-MAIN, material like 'Material':%n", scheme.getString("number"));
            // false means the scheme gave no data set; for the material scheme the warehouse
            // filter is the cause.
            if (!preview(scheme, formFilters, fastFilters, plugin)) {
                System.out.println("  no data: a stock-dimension filter does not apply to materials");
                continue;
            }
            for (DynamicObject row : view.getModel().getEntryEntity("plandetail")) {
                // The entry holds ids for materialid and warehouse, so their numbers are looked up
                // in MemoryStore.
                System.out.printf("  %s  material %s  warehouse %s  qty %s  available %s  apply %s  in check '%s'  next %tF%n",
                        row.get("seq"), MemoryStore.find(row.get("materialid")).getString("number"),
                        MemoryStore.find(row.get("warehouse")).getString("number"), row.get("qty"),
                        row.get("avbqty"), row.get("applyqty"), row.get("incheck_show"), row.get("nextinspdate"));
            }
        }
    }

    private static boolean preview(DynamicObject scheme, List<QFilter> formFilters, List<QFilter> fastFilters,
                                   AbstractFormPlugin plugin) {
        InvGlobalArgs globalArgs = ImmInvModelHelper.getCurrGlobalParamArgs();
        AbstractDataSource dataSource = ImmInvModelHelper.getDataSource(scheme.getString("datasource"));
        // Copies into a new list, since formFilters is an immutable singleton list and buildFilter
        // receives the combined list.
        List<QFilter> filters = new ArrayList<>(formFilters);
        filters.addAll(ImmInvModelHelper.formatFastFilter(fastFilters));
        dataSource.buildFilter(filters, dataSource.getMetaFilter(), scheme);
        // A null from here or from filterMatInsp means no data; checking this one first keeps a
        // null from being passed on.
        DataSet dataSet = ImmInvModelHelper.getSchemeDataSet(globalArgs, scheme, dataSource);
        DataSet rows = null == dataSet ? null : ImmInvModelHelper.filterMatInsp(scheme, dataSet,
                ImmInvModelHelper.getInvMat(globalArgs.getAlgoKey(), null, new HashMap<>(16)));
        if (null == rows) {
            return false;
        }
        // Caches the inspection info data set in the plugin's page cache under "inspinfo" and
        // hands buildRow the cached copy.
        CachedDataSet inspInfos = ImmInvModelHelper.cacheDataSet(ImmInvModelHelper.getInspInfos(
                globalArgs.getAlgoKey(), null), "inspinfo", plugin.getPageCache());
        // Unlike PreviewTest, no data-set filters for due dates are given here.
        SchemeParamArgs schemeParamArgs = new SchemeParamArgs(scheme, inspInfos, new ArrayList<>(), filters);
        DataSetBuilder builder = dataSource.getDataSetBuilder();
        ImmInvModelHelper.buildRow(scheme, dataSource, rows, schemeParamArgs, builder, null);
        // Builds and caches the rows; completeInvInfo then adds live quantities, given the current
        // user's id.
        DataSet previewRows = ImmInvModelHelper.completeInvInfo(builder.build().cache(new CacheHint()),
                new DynamicObject[]{scheme}, globalArgs.getUserId());
        // Writes the rows into the view's plandetail entry, which previewSchemes then reads.
        dataSource.createEntry(previewRows, plugin);
        return true;
    }

    /**
     * Job 1: run both schemes as the scheduled run does.
     */
    private List<Long> runSchemes() {
        System.out.println("== Job 1: run inspection schemes ==");
        // planIds follow the schemes' order, stock scheme first; a scheme that yields no plan adds
        // no id.
        List<Long> planIds = ImmInvModelHelper.exeInvScheme(Arrays.asList(
                (Long) stockScheme.getPkValue(), (Long) materialScheme.getPkValue()));
        for (DynamicObject plan : load("qcnp_invinspectplan", planIds)) {
            System.out.printf("plan %s for org %s%n", plan.getPkValue(), plan.getDynamicObject("org").getString("number"));
            for (DynamicObject row : plan.getDynamicObjectCollection("materialentry")) {
                // Material-source rows may carry no warehouse, so a dash is printed for them.
                DynamicObject warehouse = row.getDynamicObject("warehouse");
                System.out.printf("  %s  material %s  warehouse %s  stock %s  qty %s  available %s  apply %s%n",
                        row.get("seq"), row.getDynamicObject("materialid").getString("number"),
                        null == warehouse ? "-" : warehouse.getString("number"), row.get("nowinvid"),
                        row.get("qty"), row.get("avbqty"), row.get("applyqty"));
            }
        }
        // Reloads the schemes to see the exestatus and exemessage that the run wrote.
        for (DynamicObject scheme : load(InventoryInspHelper.SCHEME_ENTITY, Arrays.asList(
                stockScheme.getPkValue(), materialScheme.getPkValue()))) {
            System.out.printf("scheme %s log %s %s%n", scheme.getString("number"), scheme.getString("exestatus"),
                    scheme.getString("exemessage"));
        }
        // Prints every inspection record: stock records carry inventoryid and material records
        // carry materialid.
        for (DynamicObject info : BusinessDataServiceHelper.load("qcnp_invinsp_info", "*", null)) {
            System.out.printf("inspection record: source %s stock %s material %s in check %s last %tF%n",
                    info.get("datasource"), info.get("inventoryid"), info.get("materialid"),
                    info.getBoolean("incheck"), info.getDate("lastinspdate"));
        }
        return planIds;
    }

    /**
     * Job 3: the plan form gives each entry its inspection scheme; entries whose scheme freezes
     * stock are frozen. The material plan's entry has no stock, and its scheme doesn't freeze.
     */
    private void freezeStock(List<Long> planIds) throws Exception {
        System.out.println("== Job 3: freeze stock for plan entries ==");
        // Two inspection schemes that differ only in inspectfreezeinv, which decides whether an
        // entry's stock is frozen.
        DynamicObject freezing = save("qcbd_inspectscheme", "number", "INSP-FREEZE", "inspectfreezeinv", Boolean.TRUE);
        DynamicObject notFreezing = save("qcbd_inspectscheme", "number", "INSP-PLAIN", "inspectfreezeinv", Boolean.FALSE);
        DynamicObject[] plans = load("qcnp_invinspectplan", planIds);
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("materialentry")) {
                // Entries without nowinvid come from the material plan and have no stock to
                // freeze, so they get the non-freezing scheme.
                row.set("execcasenum", null == row.get("nowinvid") ? notFreezing : freezing);
            }
        }
        // Saved first so the stored plans carry the schemes, as in FreezeTest, where the helper
        // gets only the id map and the objects built from it.
        SaveServiceHelper.save(plans);
        // The empty status argument gives the entries to freeze, as in FreezeTest.
        Map<Long, List<Long>> paraMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans, "");
        QcnpFreezeServiceHelper freezeHelper = new QcnpFreezeServiceHelper();
        // getDynamicObjects turns the same map into the objects freezeInv works on; per
        // FreezeTest, freezeInv locks each freezing entry's applyqty and sets its status to "A",
        // or rolls back and throws KDBizException if a lock fails.
        freezeHelper.freezeInv(paraMap, freezeHelper.getDynamicObjects(paraMap));
        printFreezeState(planIds);
    }

    /**
     * Job 4: the inspection results of the frozen entries are audited; the inspection app sends
     * the operation messages, of which only the audit of qcnp_invbalinspec counts.
     */
    private void unfreezeAudited(List<Long> planIds) throws Exception {
        System.out.println("== Job 4: unfreeze when the inspection result is audited ==");
        DynamicObject[] plans = load("qcnp_invinspectplan", planIds);
        JSONArray srcBills = new JSONArray();
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("materialentry")) {
                // Only frozen entries, status "A", are completed and listed for the audit message.
                if ("A".equals(row.getString("invfrezstatus"))) {
                    row.set("checkcomstatus", "A");
                    JSONObject srcBill = new JSONObject();
                    // Ids go in as strings, as in the messages FreezeTest parses; getParaMap turns
                    // them back into Longs.
                    srcBill.put("srcbillid", String.valueOf(plan.getPkValue()));
                    srcBill.put("srcbillentryid", String.valueOf(row.getPkValue()));
                    srcBills.add(srcBill);
                }
            }
        }
        // Saved so the stored entries show the completed check before unfreezing.
        SaveServiceHelper.save(plans);
        JSONArray messages = new JSONArray();
        messages.add(message("audit", srcBills));
        // The submit message carries the same entries, but getParaMap ignores it, so each entry is
        // named only once.
        messages.add(message("submit", srcBills));
        Map<Long, List<Long>> paraMap = InspectResultJsonHelper.getParaMap(messages);
        // Prints each plan id with its entry ids.
        System.out.println("entries to unfreeze by plan: " + paraMap);
        QcnpFreezeServiceHelper freezeHelper = new QcnpFreezeServiceHelper();
        // Releases the locks and clears the freeze status of the listed entries.
        freezeHelper.unfreezeInv(paraMap, freezeHelper.getDynamicObjects(paraMap));
        printFreezeState(planIds);
    }

    /**
     * Sets the four fields getParaMap checks; only operate varies between calls.
     */
    private static JSONObject message(String operate, JSONArray srcBills) {
        JSONObject message = new JSONObject();
        message.put("operate", operate);
        message.put("metakey", "qcnp_invbalinspec");
        message.put("ck_srcsystem", "inv");
        message.put("ck_srcentitynumber", "qcnp_invinspectplan");
        message.put("srcbills", srcBills);
        return message;
    }

    private void printFreezeState(List<Long> planIds) {
        for (DynamicObject plan : load("qcnp_invinspectplan", planIds)) {
            for (DynamicObject row : plan.getDynamicObjectCollection("materialentry")) {
                System.out.printf("  plan %s entry %s  stock %s  apply %s  freeze status '%s'%n", plan.getPkValue(),
                        row.getPkValue(), row.get("nowinvid"), row.get("applyqty"), row.getString("invfrezstatus"));
            }
        }
        // The materials' ids, whose stock getInvInfos reports for the current user.
        Set<Long> materialIds = Arrays.stream(materials).map(x -> (Long) x.getPkValue()).collect(Collectors.toSet());
        // getInvInfos returns a JSON object whose "col" array holds objects with id, qty and
        // lockqty.
        JSONArray cols = ImmInvModelHelper.getInvInfos(materialIds, RequestContext.get().getCurrUserId())
                .getJSONArray("col");
        for (Object col : cols) {
            JSONObject balance = (JSONObject) col;
            System.out.printf("  stock %s  qty %s  locked %s%n", balance.get("id"), balance.get("qty"),
                    balance.get("lockqty"));
        }
    }

    /**
     * Job 5: adjust the shelf life of two balances, and of one that doesn't exist.
     */
    private void adjustShelfLife() {
        System.out.println("== Job 5: adjust shelf life ==");
        List<Map<String, Object>> items = new ArrayList<>();
        // 999L matches no balance, so its result is expected to be success false, as FreezeTest
        // checks.
        for (Object id : new Object[]{balances[0].getPkValue(), balances[1].getPkValue(), 999L}) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", id);
            // Every item gets the same new expiry date, 18 months from today.
            item.put("expirydate", KDDateUtils.addMonths(TODAY, 18));
            items.add(item);
        }
        // Results are keyed by each id as a string.
        Map<String, Object> results = InvPlatformHelper.checkShelfLife(items);
        System.out.println("results: " + results);
        // Reloads the two real balances to show the expiry dates now stored.
        for (DynamicObject balance : load("im_inv_realbalance", Arrays.asList(
                balances[0].getPkValue(), balances[1].getPkValue()))) {
            System.out.printf("  stock %s  expiry date %tF%n", balance.getPkValue(), balance.getDate("expirydate"));
        }
    }

    private static DynamicObject[] load(String entityName, List<?> ids) {
        // Loads every record whose id is in ids, with all fields.
        return BusinessDataServiceHelper.load(entityName, "*", new QFilter("id", "in", ids).toArray());
    }

    /**
     * Takes alternating field names and values, sets them on a new object of that entity and saves
     * it.
     */
    private static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(new MainEntityType(entityName));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
