/*
 * Holds the per-row state used when one data-source row is evaluated under a scheme. It pairs the
 * row with the run-wide SchemeParamArgs and the apply and inspection orgs. It also carries a log
 * buffer and a cache map passed in by the caller, plus fields for the check outcome and the check
 * dates.
 */
package kd.qmc.qcnp.business.helper.datasource.args;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DataRowParamArgs {

    /**
     * 全局的执行参数
     */
    private SchemeParamArgs schemeParamArgs;
    /**
     * 当前数据是否通过检验
     */
    private Boolean passCheck;
    /**
     * 当前行
     */
    private Row row;

    /**
     * 是否需要执行计划
     */
    private Boolean inCheck;

    /**
     * 数据源的id
     */
    private Long keyId;

    /**
     * 上次检验日期
     */
    private Date lastCheckDate;

    /**
     * 下次检验日期
     */
    private Date nextCheckDate;

    /**
     * 申请组织
     */
    private Long applyOrg;

    /**
     * 检验组织
     */
    private Long inspOrg;

    /**
     * 缓存map
     */
    private Map<String, Object> cachemap;

    /**
     * 存放日志的字符串
     */
    private StringBuilder sb;

    /**
     * keyId comes from the row column named by the scheme's rowKey, so the scheme must already
     * have rowKey resolved. passCheck starts as FALSE; inCheck and both dates stay null until set.
     * sb and cachemap are kept by reference, so callers sharing them see each other's writes.
     */
    public DataRowParamArgs(Row row, SchemeParamArgs schemeParamArgs,
                            Long applyOrg, Long inspOrg, StringBuilder sb, Map<String, Object> cachemap) {
        this.schemeParamArgs = schemeParamArgs;
        this.passCheck = Boolean.FALSE;
        this.row = row;
        this.keyId = row.getLong(schemeParamArgs.getRowKey());
        this.applyOrg = applyOrg;
        this.inspOrg = inspOrg;
        this.sb = sb;
        this.cachemap = cachemap;
    }

    /**
     * Returns the same field as the Lombok getter getSchemeParamArgs, under a second name.
     */
    public SchemeParamArgs getGlobalParamArgs() {
        return schemeParamArgs;
    }

    public void setGlobalParamArgs(SchemeParamArgs schemeParamArgs) {
        this.schemeParamArgs = schemeParamArgs;
    }
}
