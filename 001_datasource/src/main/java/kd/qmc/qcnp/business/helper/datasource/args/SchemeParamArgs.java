/*
 * Holds the run-wide settings for executing one inspection scheme. These are the scheme object,
 * the inspection-info dataset, the data-source filters and the click-search filters, plus keys
 * derived from the scheme's datasource. DataRowParamArgs reads rowKey from this object to pick
 * each row's key column. The three material-to-scheme maps are created on first access, so code
 * handling many rows can fill them as a shared lookup.
 */
package kd.qmc.qcnp.business.helper.datasource.args;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.qmc.qcnp.business.helper.datasource.ImmInvModelHelper;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SchemeParamArgs {

    /**
     * 执行计划方案
     */
    private DynamicObject invScheme;

    /**
     * 检验信息的数据集
     */
    private CachedDataSet inspInfoDataSet;

    /**
     * 数据源的过滤条件
     */
    private List<QFilter> dataSetFilters;

    /**
     * 查询过滤器
     */
    private List<QFilter> clickSearchFilter;

    /**
     * 数据来源
     */
    private String dataSource;

    /**
     * 业务实体过滤器字段key
     */
    private String filterKey;

    /**
     * 数据源的key
     */
    private String rowKey;

    /**
     * 执行日期
     */
    private Date exeDate;

    /**
     * 物料匹配检验方案的存放map
     */
    private Map<Long, List<Long>> matMap;

    /**
     * 有效期物料匹配检验方案存放的map
     */
    private Map<Long, List<Long>> invInspectOrgMap;

    /**
     * 无效期物料匹配检验方案存放的map
     */
    private Map<Long, List<Long>> inspectOrgMap;

    /**
     * The scheme's datasource string selects an entry in ImmInvModelHelper.sourceMatchKey, which
     * supplies filterKey and rowKey. exeDate is taken once here, so every row processed with this
     * object sees the same execution time.
     */
    public SchemeParamArgs(DynamicObject invScheme, CachedDataSet inspInfoDataSet, List<QFilter> dataSetFilters,
                           List<QFilter> clickSearchFilter) {
        this.invScheme = invScheme;
        this.inspInfoDataSet = inspInfoDataSet;
        this.dataSetFilters = dataSetFilters;
        this.dataSource = invScheme.getString("datasource");
        Map<String, String> keyMap = ImmInvModelHelper.sourceMatchKey.get(dataSource);
        this.filterKey = keyMap.get(ImmInvModelHelper.FILTERKEY);
        this.rowKey = keyMap.get(ImmInvModelHelper.ROWKEY);
        this.exeDate = KDDateUtils.now();
        this.clickSearchFilter = clickSearchFilter;
    }

    /**
     * The map is created on the first call and then kept, so callers can put into the result
     * directly without a null check; a later setMatMap(null) is undone by the next get.
     */
    public Map<Long, List<Long>> getMatMap() {
        if (null == matMap) {
            this.matMap = new HashMap<>(16);
        }
        return matMap;
    }

    /**
     * Lazily created on first call, like getMatMap, so the returned map is never null.
     */
    public Map<Long, List<Long>> getInvInspectOrgMap() {
        if (null == invInspectOrgMap) {
            this.invInspectOrgMap = new HashMap<>(16);
        }
        return invInspectOrgMap;
    }

    /**
     * Lazily created on first call, like getMatMap, so the returned map is never null.
     */
    public Map<Long, List<Long>> getInspectOrgMap() {
        if (null == inspectOrgMap) {
            this.inspectOrgMap = new HashMap<>(16);
        }
        return inspectOrgMap;
    }
}
