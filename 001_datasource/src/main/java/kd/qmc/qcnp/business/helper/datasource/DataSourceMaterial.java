/*
 * Adapts the material master entity bd_material to the shared result layout and registers source
 * type "B". buildFilter always begins with a condition requiring status "C", enable "1" and a
 * non-zero base unit. It then applies material filters to the material itself and turns
 * inventory-dimension filters into a condition no row satisfies. Each material row fills only the
 * material, unit, organisation, check and base unit fields.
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
 * 物料数据源添加物料信息
 */
public class DataSourceMaterial extends AbstractDataSource {
	
	/**
	 * 数据源初始化
	 * 
	 */
	@Override
	public void init() {
		// 设置物料数据源类型
		setSourceType("B");
		// 设置与生成结果的映射关系
		Map<String, String> reflexMap = getReflexMap();
		// Only these two names are mapped, so any other name passed to getSplitStr comes back
		// unchanged.
		reflexMap.put("quaorg", "inspecorg");
		reflexMap.put("material", "materialid");
	}
	
	/**
	 * @return 获取业务数据实体
	 */
	@Override
	public MainEntityType getDataSourceMeta() {
		return EntityMetadataCache.getDataEntityType("bd_material");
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
		// 基础物料信息
		QFilter defaultFilter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1")).and(new QFilter("baseunit", "!=", 0));
		// The default condition is added before the loop, so it is present even when filters is
		// empty.
		metaFilter.add(defaultFilter);
		for (QFilter filter : filters) {
			final Map<String, String> propmap = ImmInvModelHelper.analysisProp(filter);
			final String property = propmap.get("property");
			final String attr = propmap.get("attr");
			switch (property) {
			case "materialid":
				// An empty field name is passed because each bd_material row is the material
				// itself, whereas the inventory source uses its "material" field.
				metaFilter.add(ImmInvModelHelper.buildFilter("", attr, filter));
				break;
			// 库存维度条件对物料数据源不适用，不返回任何数据
			case "warehouse":
			case "location":
			case "lotnumber":
			case "tracknumber":
			case "configuredcode":
			case "project":
			case "invorg":
				// The condition 1 = 0 is false for every row, so this filter matches no material.
				metaFilter.add(new QFilter("1", "=", "0"));
				break;
			}
		}
	}
	
	/**
	 * 获取查询字段
	 * 
	 * @return
	 */
	@Override
	public String getSelectFields() {
		// id and baseunit are read by name in appendRow and appendEntry, so they must stay in this
		// list.
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s,","id"));
		sb.append(String.format("%s,",   "number"));
		sb.append(String.format("%s,",   "org"));
		sb.append(String.format("%s",     "baseunit"));
		return sb.toString();
	}
	
	
	/**
	 * 按照物料数据拼装一行
	 * @param paramModel
	 * @param dataSetBuilder
	 * @param cacheMap
	 */
	@Override
	public void appendRow(DataRowParamArgs paramModel,  DataSetBuilder dataSetBuilder, Map<String,Object> cacheMap) {
		final Row row = paramModel.getRow();
		final DynamicObject invScheme = paramModel.getGlobalParamArgs().getInvScheme();
		// 生成一行数据
		Object[] newRow = new Object[fieldList.size()];
		setFieldValue(newRow, invScheme.getPkValue(), "invscheme");
		setFieldValue(newRow, invScheme.getString("datasource"), "datasource");
		setFieldValue(newRow, row.get("id"), "materialid");
		// The base unit fills both unit and baseunit, so a material row's unit is always its base
		// unit.
		setFieldValue(newRow, row.get("baseunit"), "unit");
		setFieldValue(newRow, paramModel.getApplyOrg(), "applyorg");
		setFieldValue(newRow, paramModel.getInspOrg(), "inspecorg");
		setFieldValue(newRow, paramModel.getLastCheckDate(), "lastinspdate");
		final Boolean inCheck = paramModel.getInCheck();
		setFieldValue(newRow, inCheck, "incheck");
		setFieldValue(newRow, (inCheck) ? "Y" : "", "incheck_show");
		setFieldValue(newRow, paramModel.getNextCheckDate(), "nextinspdate");
		// 基本单位
		setFieldValue(newRow, row.get("baseunit"), "baseunit");
		dataSetBuilder.append(newRow);	
	}
	
	/**
	 * 按照物料数据拼装一行
	 * @param paramModel
	 * @param entry
	 * @param cacheMap
	 */
	@Override
	public void appendEntry(DataRowParamArgs paramModel,  DynamicObjectCollection entry, Map<String,Object> cacheMap) {
		final Row row = paramModel.getRow();
		// seq is the entry size plus one, read before addNew appends the row.
		final int seq=entry.size()+1;
		final DynamicObject invModelRow = entry.addNew();
		invModelRow.set("seq", seq);
		invModelRow.set("materialid", row.get("id"));
		// 单位取物料基本单位
		invModelRow.set("unit", row.get("baseunit"));
		invModelRow.set("applyorg", paramModel.getApplyOrg());
		invModelRow.set("inspecorg", paramModel.getInspOrg());
		// 基本单位
		invModelRow.set("baseunit", row.get("baseunit"));
		// 结果成功
		invModelRow.set("inspres", "suc");
	}
}
