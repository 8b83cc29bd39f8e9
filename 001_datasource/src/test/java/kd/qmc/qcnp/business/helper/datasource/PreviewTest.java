/*
 * Drives the preview chain a form plugin uses, in its order. It gets the current global args and
 * the scheme's data source, then maps the form and fast-search filters into the source's filter
 * list. The scheme's data set is narrowed to materials with inspection configs, rows are built
 * with the cached inspection info, live quantities are completed, and the result goes to the
 * view's plandetail entry. Separate tests pin down the filter formatting and field mapping those
 * steps rely on.
 */
package kd.qmc.qcnp.business.helper.datasource;

import static kd.qmc.qcnp.business.helper.datasource.TestData.TODAY;
import static kd.qmc.qcnp.business.helper.datasource.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSetBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.qmc.qcnp.business.helper.datasource.args.InvGlobalArgs;
import kd.qmc.qcnp.business.helper.datasource.args.SchemeParamArgs;
import org.junit.jupiter.api.Test;

/**
 * Job 2: the pieces a form plugin joins to preview a scheme's rows in its plandetail entry.
 */
class PreviewTest {

    /**
     * A fresh TestData per test method clears MemoryStore; the anonymous plugin gives preview a
     * view and a page cache.
     */
    private final TestData data = new TestData();
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
    };

    @Test
    void fillsPlanDetailWithTheDueRowsAndTheirLiveQuantities() {
        DynamicObject due = data.balance(data.materials[0], data.stockOrg, 100, KDDateUtils.addMonths(TODAY, -12));
        // A lock of 30 on 100 shows up as reservqty 30 and leaves avbqty and applyqty at 70.
        save("im_inv_lock", "balance", due.getPkValue(), "qty", 30);
        data.balance(data.materials[1], data.stockOrg, 40, KDDateUtils.addDays(TODAY, -7));
        DynamicObject inCheck = data.balance(data.materials[0], data.stockOrg, 20, KDDateUtils.addMonths(TODAY, -12));
        save("qcnp_invinsp_info", "datasource", "A", "inventoryid", inCheck.getPkValue(), "incheck", Boolean.TRUE);
        // Fully locked, 10 of 10, and expected not to appear among the rows.
        DynamicObject locked = data.balance(data.materials[2], data.stockOrg, 10, KDDateUtils.addMonths(TODAY, -12));
        save("im_inv_lock", "balance", locked.getPkValue(), "qty", 10);
        // These data-set filters keep rows that are not in check and whose next inspection date
        // lies between far in the past and the end of today, that is, rows due by today.
        List<QFilter> dueFilters = new LinkedList<>();
        dueFilters.add(new QFilter("incheck", "=", "0"));
        QFilter nextCheckFilter = new QFilter("nextinspdate", ">=", KDDateUtils.addYears(TODAY, -2000));
        nextCheckFilter.addFirstNest(new QFilter("nextinspdate", "<", KDDateUtils.addDays(TODAY, 1)), "and");
        dueFilters.add(nextCheckFilter);

        // The first filter is a plain form filter; the second holds a fast-search value, the
        // fields then the text after '#', which preview turns into like filters.
        List<DynamicObject> rows = preview(data.stockScheme("A", 6, data.qcOrg), Arrays.asList(
                new QFilter("warehouse.number", "=", "WH"),
                new QFilter("fast", "=", "materialid.number,materialid.name#Material")), dueFilters);

        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(due.getPkValue(), row.get("inventoryid"));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) row.get("qty")));
        assertEquals(0, new BigDecimal(30).compareTo((BigDecimal) row.get("reservqty")));
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) row.get("avbqty")));
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) row.get("applyqty")));
        assertEquals(data.qcOrg.getPkValue(), row.get("inspecorg"));
        // The next inspection date is the produce date plus the scheme's 6 months.
        assertEquals(KDDateUtils.addMonths(due.getDate("producedate"), 6), row.get("nextinspdate"));
        // preview keeps the inspection info data set in the page cache under "inspinfo".
        assertNotNull(plugin.getPageCache().get("inspinfo"));
    }

    @Test
    void aStockDimensionFilterGivesNoDataForTheMaterialSource() {
        // A warehouse filter gives the material source no data set, so preview returns null.
        assertNull(preview(data.materialScheme(data.group.getPkValue()),
                Collections.singletonList(new QFilter("warehouse.number", "=", "WH")), new ArrayList<>()));
    }

    @Test
    void formatFastFilterMakesLikeFiltersOfFieldsAndText() {
        // A value with empty text after '#' or with more than one '#' yields no filter, so four
        // inputs give two.
        List<QFilter> filters = ImmInvModelHelper.formatFastFilter(Arrays.asList(new QFilter("f", "=", "a,b#x"),
                new QFilter("f", "=", "c#y"), new QFilter("f", "=", "d#"), new QFilter("f", "=", "e#y#z")));

        assertEquals(2, filters.size());
        assertEquals("(a like '%x%') OR (b like '%x%')", filters.get(0).toString());
        assertEquals("c like '%y%'", filters.get(1).toString());
    }

    @Test
    void buildFilterMapsFormFieldsToTheSourceFields() {
        List<QFilter> formFilters = Arrays.asList(new QFilter("materialid.number", "like", "%x%").or("materialid.name", "like", "%x%"),
                new QFilter("invorg", "=", 1L), new QFilter("lotnumber", "=", "L1"), new QFilter("qty", ">", 0));
        List<QFilter> invFilters = new ArrayList<>();
        List<QFilter> matFilters = new ArrayList<>();

        // The stock source maps materialid.* to material.*, invorg to org and lotnumber to lotnum,
        // and drops the qty filter, leaving three.
        new DataSourceInv().buildFilter(formFilters, invFilters, null);
        new DataSourceMaterial().buildFilter(formFilters.subList(0, 1), matFilters, null);

        assertEquals(Arrays.asList("(material.number like '%x%') OR (material.name like '%x%')", "org = 1",
                "lotnum = 'L1'"), Arrays.asList(invFilters.get(0).toString(), invFilters.get(1).toString(),
                invFilters.get(2).toString()));
        assertEquals(3, invFilters.size());
        // The material source maps materialid.* to the material's own number and name; the mapped
        // filter sits at index 1, after another the source lists before it.
        assertEquals("(number like '%x%') OR (name like '%x%')", matFilters.get(1).toString());
    }

    /**
     * The form plugin's path; null when the scheme gives no data.
     */
    private List<DynamicObject> preview(DynamicObject scheme, List<QFilter> formFilters, List<QFilter> dataSetFilters) {
        // Binding the view lets getPageCache and createEntry work on this view's model.
        FormView view = new FormView("preview");
        plugin.setView(view);
        InvGlobalArgs globalArgs = ImmInvModelHelper.getCurrGlobalParamArgs();
        AbstractDataSource dataSource = ImmInvModelHelper.getDataSource(scheme.getString("datasource"));
        // Only the first form filter is a plain one; the rest are fast-search values and go
        // through formatFastFilter.
        List<QFilter> filters = new ArrayList<>(formFilters.subList(0, 1));
        filters.addAll(ImmInvModelHelper.formatFastFilter(formFilters.subList(1, formFilters.size())));
        // Maps the collected filters to the source's own field names and adds them to its meta
        // filter list.
        dataSource.buildFilter(filters, dataSource.getMetaFilter(), scheme);
        kd.bos.algo.DataSet dataSet = ImmInvModelHelper.filterMatInsp(scheme,
                ImmInvModelHelper.getSchemeDataSet(globalArgs, scheme, dataSource),
                ImmInvModelHelper.getInvMat(globalArgs.getAlgoKey(), null, new HashMap<>(16)));
        // A null data set means the scheme gives no data, the case the warehouse-filter test
        // checks.
        if (null == dataSet) {
            return null;
        }
        // Bundles the scheme, the cached inspection info and both filter lists for buildRow.
        SchemeParamArgs schemeParamArgs = new SchemeParamArgs(scheme, ImmInvModelHelper.cacheDataSet(
                ImmInvModelHelper.getInspInfos(globalArgs.getAlgoKey(), null), "inspinfo", plugin.getPageCache()),
                dataSetFilters, filters);
        DataSetBuilder builder = dataSource.getDataSetBuilder();
        ImmInvModelHelper.buildRow(scheme, dataSource, dataSet, schemeParamArgs, builder, null);
        // completeInvInfo adds the live quantities to the cached rows, given the current user's
        // id, before createEntry writes them into the plugin's view.
        dataSource.createEntry(ImmInvModelHelper.completeInvInfo(builder.build().cache(new CacheHint()),
                new DynamicObject[]{scheme}, globalArgs.getUserId()), plugin);
        return view.getModel().getEntryEntity("plandetail");
    }
}
