/*
 * Adapts the real-time inventory balance entity im_inv_realbalance to the shared result layout.
 * init registers source type "A" and pairs source field names with result field names. buildFilter
 * translates incoming result-field filters into balance-field filters. getSelectFields lists the
 * balance columns that appendRow and appendEntry later read by name. appendRow writes one balance
 * row into a DataSetBuilder array, while appendEntry writes the same data straight into a new
 * entry row. Both set the apply quantity to the on-hand quantity.
 */
package kd.qmc.qcnp.business.helper.datasource;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcnp.business.helper.datasource.args.DataRowParamArgs;

/**
 * 库存数据源添加库存现存量信息
 */
public class DataSourceInv extends AbstractDataSource {

	/**
	 * 数据源初始化
	 * 
	 */
	@Override
	public void init() {
		// 设置库存数据源类型
		setSourceType("A");
		// 设置与生成结果的映射关系
		Map<String, String> reflexMap = getReflexMap();
		// Keys are source-side names and values are the result fields they fill, as read back by
		// getSplitStr. For example, "lotnum" maps to "lotnumber".
		reflexMap.put("org", "invorg");
		reflexMap.put("material", "materialid");
		reflexMap.put("lotnum", "lotnumber");
		reflexMap.put("quaorg", "inspecorg");
	}
	
	/**
	 * @return 获取业务数据实体
	 */
	@Override
	public MainEntityType getDataSourceMeta() {
		return EntityMetadataCache.getDataEntityType("im_inv_realbalance");
	}

	/**
	 * 构造获取实体的过滤条件
	 * 
	 * @param filters
	 * @param metaFilter
	 * @param invScheme
	 */
	@Override
	public void buildFilter(List<QFilter> filters, List<QFilter> metaFilter, DynamicObject invScheme) {
		for (QFilter filter : filters) {
			// analysisProp yields the result property the filter names plus an attr part. Both go
			// to buildFilter together with the matching balance field name, so a filter on
			// "invorg" becomes one on "org". Properties not listed in the switch add nothing to
			// metaFilter.
			final Map<String, String> propmap = ImmInvModelHelper.analysisProp(filter);
			final String property = propmap.get("property");
			final String attr = propmap.get("attr");
			switch (property) {
			case "materialid":
				metaFilter.add(ImmInvModelHelper.buildFilter("material", attr, filter));
				break;
			case "warehouse":
				metaFilter.add(ImmInvModelHelper.buildFilter("warehouse", attr, filter));
				break;
			case "location":
				metaFilter.add(ImmInvModelHelper.buildFilter("location", attr, filter));
				break;
			case "lotnumber":
				metaFilter.add(ImmInvModelHelper.buildFilter("lotnum", attr, filter));
				break;
			case "tracknumber":
				metaFilter.add(ImmInvModelHelper.buildFilter("tracknumber", attr, filter));
				break;
			case "configuredcode":
				metaFilter.add(ImmInvModelHelper.buildFilter("configuredcode", attr, filter));
				break;
			case "project":
				metaFilter.add(ImmInvModelHelper.buildFilter("project", attr, filter));
				break;
			case "invorg":
				metaFilter.add(ImmInvModelHelper.buildFilter("org", attr, filter));
				break;
			}
		}
	}
	
	/**
	 * 获取查询字段支持库存子表和主表的可用库存、现存量
	 * 
	 * @return
	 */
	@Override
	public String getSelectFields() {
		// Builds a comma-separated column list with no trailing comma. Every name that appendRow
		// and appendEntry pass to row.get has to be selected here. "material.number" selects the
		// number of the referenced material.
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s,","id"));
		sb.append(String.format("%s,",  "material"));
		sb.append(String.format("%s.number,", "material"));
		sb.append(String.format("%s,",  "auxpty"));
		sb.append(String.format("%s,",  "warehouse"));
		sb.append(String.format("%s,",  "location"));
		sb.append(String.format("%s,",  "invstatus"));
		sb.append(String.format("%s,",  "invtype"));
		sb.append(String.format("%s,",  "unit"));
		sb.append(String.format("%s,",  "qty"));
		sb.append(String.format("%s,",  "avbqty"));
		sb.append(String.format("%s,",  "lotnum"));
		sb.append(String.format("%s,",  "configuredcode"));
		sb.append(String.format("%s,",  "tracknumber"));
		sb.append(String.format("%s,",  "project"));
		sb.append(String.format("%s,",  "producedate"));
		sb.append(String.format("%s,",  "expirydate"));
		sb.append(String.format("%s,",  "org"));
		sb.append(String.format("%s,",  "baseunit"));
		sb.append(String.format("%s,",  "baseqty"));
		sb.append(String.format("%s,",  "avbbaseqty"));
		sb.append(String.format("%s,",  "unit2nd"));
		sb.append(String.format("%s,",  "qty2nd"));
		sb.append(String.format("%s,",  "avbqty2nd"));
		sb.append(String.format("%s,",  "ownertype"));
		sb.append(String.format("%s,",  "owner"));
		sb.append(String.format("%s,",  "keepertype"));
		sb.append(String.format("%s",    "keeper"));
		return sb.toString();
	}
	
	/**
	 * 按照库存对象花名册子表现存量数据拼装一行
	 * @param paramModel
	 * @param dataSetBuilder
	 * @param cacheMap
	 */
	@Override
	public void appendRow(DataRowParamArgs paramModel, DataSetBuilder dataSetBuilder, Map<String, Object> cacheMap) {
		final Row row = paramModel.getRow();
		final DynamicObject invScheme = paramModel.getGlobalParamArgs().getInvScheme();
		// 生成一行数据
		Object[] newRow = new Object[fieldList.size()];
		// The scheme id and datasource come from the scheme object, not from the balance row.
		setFieldValue(newRow, invScheme.getPkValue(), "invscheme");
		setFieldValue(newRow, invScheme.getString("datasource"), "datasource");
		// The balance id becomes inventoryid and material becomes materialid. These are the
		// reverse of the renames that buildFilter applies to incoming filters.
		setFieldValue(newRow, row.get("id"), "inventoryid");
		setFieldValue(newRow, row.get("material"), "materialid");
		setFieldValue(newRow, row.get("auxpty"), "auxpty");
		setFieldValue(newRow, row.get("warehouse"), "warehouse");
		setFieldValue(newRow, row.get("location"), "location");
		setFieldValue(newRow, row.get("invstatus"), "invstatus");
		setFieldValue(newRow, row.get("invtype"), "invtype");
		setFieldValue(newRow, row.get("unit"), "unit");
		setFieldValue(newRow, row.get("qty"), "qty");
		setFieldValue(newRow, row.get("avbqty"), "avbqty");
		// 而且申请数量=现存量	
		setFieldValue(newRow, row.get("qty"), "applyqty");
		// The base apply quantity likewise takes the full base on-hand quantity, so both apply
		// quantities follow the quantities of the balance row.
		setFieldValue(newRow, row.get("baseqty"), "baseapplyqty");
		// The apply and inspection organisations are not balance columns; they come from the
		// per-row parameters.
		setFieldValue(newRow, paramModel.getApplyOrg(), "applyorg");
		setFieldValue(newRow, paramModel.getInspOrg(), "inspecorg");
		setFieldValue(newRow, row.get("lotnum"), "lotnumber");
		setFieldValue(newRow, row.get("configuredcode"), "configuredcode");
		setFieldValue(newRow, row.get("tracknumber"), "tracknumber");
		setFieldValue(newRow, row.get("project"), "project");
		setFieldValue(newRow, row.get("producedate"), "producedate");
		setFieldValue(newRow, row.get("expirydate"), "expirydate");
		setFieldValue(newRow, row.get("org"), "invorg");		
		setFieldValue(newRow, paramModel.getLastCheckDate(), "lastinspdate");
		final Boolean inCheck = paramModel.getInCheck();
		setFieldValue(newRow, inCheck, "incheck");
		// incheck_show is the text form of incheck: "Y" when it is true, and an empty string
		// otherwise.
		setFieldValue(newRow, (inCheck) ? "Y" : "", "incheck_show");
		setFieldValue(newRow, paramModel.getNextCheckDate(), "nextinspdate");
		// 辅助单位
		setFieldValue(newRow, row.get("baseunit"), "baseunit");
		setFieldValue(newRow, row.get("baseqty"), "baseqty");
		// The balance names avbbaseqty and avbqty2nd feed the result fields baseavbqty and
		// avb2ndqty. A rename on either side must also be made in getSelectFields.
		setFieldValue(newRow, row.get("avbbaseqty"), "baseavbqty");
		setFieldValue(newRow, row.get("unit2nd"), "unit2nd");
		setFieldValue(newRow, row.get("qty2nd"), "qty2nd");
		setFieldValue(newRow, row.get("avbqty2nd"), "avb2ndqty");
		// 所有者、保管者
		setFieldValue(newRow, row.get("ownertype"), "ownertype");
		setFieldValue(newRow, row.get("owner"), "owner");
		setFieldValue(newRow, row.get("keepertype"), "keepertype");
		setFieldValue(newRow, row.get("keeper"), "keeper");
		dataSetBuilder.append(newRow);	
	}
	
	/**
	 * 按照库存对象花名册子表现存量数据拼装一行
	 * @param paramModel
	 * @param entry
	 * @param cacheMap
	 */
	@Override
	public void appendEntry(DataRowParamArgs paramModel,  DynamicObjectCollection entry, Map<String,Object> cacheMap) {
		final Row row = paramModel.getRow();
		// seq is read before addNew, so an empty entry gives the new row seq 1, and an entry that
		// already holds 3 rows gives it 4.
		final int seq=entry.size()+1;
		final DynamicObject invModelRow = entry.addNew();
		invModelRow.set("seq", seq);
		invModelRow.set("inventoryid", row.get("id"));
		invModelRow.set("materialid", row.get("material"));
		invModelRow.set("auxpty", row.get("auxpty"));
		invModelRow.set("warehouse", row.get("warehouse"));
		invModelRow.set("location", row.get("location"));
		invModelRow.set("invstatus", row.get("invstatus"));
		invModelRow.set("invtype", row.get("invtype"));
		invModelRow.set("unit", row.get("unit"));
		// 申请数量跟现存量相同
		invModelRow.set("applyqty", row.get("qty"));
		invModelRow.set("baseapplyqty", row.get("baseqty"));
		// 数量=现存量，可用量=可用量
		invModelRow.set("qty", row.get("qty"));
		invModelRow.set("avbqty", row.get("avbqty"));
		invModelRow.set("lotnumber", row.get("lotnum"));
		invModelRow.set("configuredcode", row.get("configuredcode"));
		invModelRow.set("tracknumber", row.get("tracknumber"));
		invModelRow.set("project", row.get("project"));
		invModelRow.set("producedate", row.get("producedate"));
		invModelRow.set("expirydate", row.get("expirydate"));
		invModelRow.set("invorg", row.get("org"));	
		// Unlike appendRow, the entry row gets no scheme id, datasource, check dates or incheck
		// values. Only the organisations come from the parameters.
		invModelRow.set("applyorg", paramModel.getApplyOrg());
		invModelRow.set("inspecorg", paramModel.getInspOrg());
		// invunit receives the same unit value as unit.
		invModelRow.set("invunit", row.get("unit"));
		// 辅助单位
		invModelRow.set("baseunit", row.get("baseunit"));
		invModelRow.set("baseqty", row.get("baseqty"));
		invModelRow.set("baseavbqty", row.get("avbbaseqty"));
		invModelRow.set("unit2nd", row.get("unit2nd"));
		invModelRow.set("qty2nd", row.get("qty2nd"));
		invModelRow.set("avb2ndqty", row.get("avbqty2nd"));
		// 所有者、保管者
		invModelRow.set("ownertype", row.get("ownertype"));
		invModelRow.set("owner", row.get("owner"));
		invModelRow.set("keepertype", row.get("keepertype"));
		invModelRow.set("keeper", row.get("keeper"));
		// 结果成功
		invModelRow.set("inspres", "suc");

	}
}
