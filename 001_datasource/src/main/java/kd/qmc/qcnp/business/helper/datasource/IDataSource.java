/*
 * Holds the result layout shared by all data sources and declares the steps that each source
 * implements. The static block registers 42 fields and their types into two parallel lists. Every
 * instance of every subclass reads these same lists. The constructor calls init, so creating any
 * subclass instance already sets its source type and name mapping.
 */
package kd.qmc.qcnp.business.helper.datasource;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcnp.business.helper.datasource.args.DataRowParamArgs;
import kd.qmc.qcnp.business.helper.datasource.args.SchemeParamArgs;

/**
 * 数据源抽象基类，定义结果字段及数据拼装接口
 */
public abstract class IDataSource {
	
	// 数据字段名称列表
	public static List<String> fieldList = new LinkedList<>();
	// 数据字段类型列表
	public static List<DataType> typeList = new LinkedList<>();

	static {
		// Registration order fixes each field's column index for setFieldValue and the builder:
		// invscheme is 0, materialid is 3 and keeper is 41. Inserting a field shifts every later
		// index.
		addField("invscheme", DataType.LongType);
		addField("datasource", DataType.StringType);
		// 库存、物料 结果体
		addField("inventoryid", DataType.LongType);
		addField("materialid", DataType.LongType);
		addField("auxpty", DataType.StringType);
		addField("warehouse", DataType.LongType);
		addField("location", DataType.LongType);
		addField("invstatus", DataType.LongType);
		addField("invtype", DataType.LongType);
		addField("unit", DataType.LongType);
		addField("qty", DataType.BigDecimalType);
		addField("reservqty", DataType.BigDecimalType);
		addField("avbqty", DataType.BigDecimalType);
		addField("applyqty", DataType.BigDecimalType);
		addField("baseapplyqty", DataType.BigDecimalType);
		addField("maxapplyqty", DataType.BigDecimalType);
		addField("applyorg", DataType.LongType);
		addField("inspecorg", DataType.LongType);
		addField("lotnumber", DataType.StringType);
		addField("lotid", DataType.LongType);
		addField("configuredcode", DataType.LongType);
		addField("tracknumber", DataType.LongType);
		addField("project", DataType.LongType);
		addField("producedate", DataType.DateType);
		addField("expirydate", DataType.DateType);
		addField("invorg", DataType.LongType);
		addField("lastinspdate", DataType.DateType);
		addField("incheck", DataType.BooleanType);
		addField("incheck_show", DataType.StringType);
		addField("nextinspdate", DataType.DateType);
		// 辅助单位
		addField("baseunit", DataType.LongType);
		addField("baseqty", DataType.BigDecimalType);
		addField("basereservqty", DataType.BigDecimalType);
		addField("baseavbqty", DataType.BigDecimalType);
		addField("unit2nd", DataType.LongType);
		addField("qty2nd", DataType.BigDecimalType);
		addField("reserv2ndqty", DataType.BigDecimalType);
		addField("avb2ndqty", DataType.BigDecimalType);
		// 所有者、保管者
		addField("ownertype", DataType.StringType);
		addField("owner", DataType.LongType);
		addField("keepertype", DataType.StringType);
		addField("keeper", DataType.LongType);
	}
	
	// 构造函数
	public IDataSource(){
		// init runs inside the superclass constructor, before any subclass field initializer. A
		// subclass field with an initializer would overwrite whatever init stored in it.
		init();
	}
	
	// ------------------------------------------抽象方法----------------------------------------------
	
	/**
	 * 初始化数据源
	 */
	abstract public void init();
	
	/**
	 * 构造获取实体的过滤条件
	 * 
	 * @param filters
	 * @param metaFilter
	 * @param invScheme
	 */
	abstract public void buildFilter(List<QFilter> filters, List<QFilter> metaFilter, DynamicObject invScheme);
	
	/**
	 * 获取查询字段
	 * 
	 * @return
	 */
	abstract public String getSelectFields();
	
	/**
	 * 获取生成的结果集Bulider
	 * 
	 * @return
	 */
	abstract public DataSetBuilder getDataSetBuilder();
	
	/**
	 * 给单据体赋值
	 * 
	 * @param dataSet
	 * @param plugin
	 */
	abstract public void createEntry(final DataSet dataSet, final AbstractFormPlugin plugin);
	
	/**
	 * 数据拼接前对结果数据的预处理
	 */
	public void formatCachedDataSet(CachedDataSet cachedDataSet, Map<String,Object> cacheMap, SchemeParamArgs schemeParamArgs){
		// By default, stores the cached data as a DataSet under the key "formatCachedDataSet",
		// using an Algo named after the concrete subclass.
		cacheMap.put("formatCachedDataSet", cachedDataSet.toDataSet(Algo.create(this.getClass().getName()), Boolean.TRUE));
	}
	
	/**
	 * 数据拼装前预处理
	 * 
	 */
	public void beforeAppendRow(DataRowParamArgs paramModel, Map<String,Object> cacheMap){}
	
	/**
	 * 按照数据源数据拼装一行
	 * @param paramModel
	 * @param dataSetBuilder
	 * @param cacheMap
	 */
	abstract public void appendRow(DataRowParamArgs paramModel,  DataSetBuilder dataSetBuilder, Map<String,Object> cacheMap);
	
	/**
	 * 按照数据源数据拼装一行分录
	 * @param paramModel
	 * @param entry
	 * @param cacheMap
	 */
	abstract public void appendEntry(DataRowParamArgs paramModel, DynamicObjectCollection entry, Map<String,Object> cacheMap);
	
	// ------------------------------------------公共方法----------------------------------------------
	
	public static void addField(String fieldname, DataType dataType) {
		// A name that is already present is skipped along with its type, so both lists keep the
		// same length and alignment. A repeated call cannot change an existing field's type.
		if (!fieldList.contains(fieldname)) {
			fieldList.add(fieldname);
			typeList.add(dataType);
		}
	}
	
}
