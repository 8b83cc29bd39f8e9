/*
 * Provides the shared machinery for data sources whose rows follow the static result layout in
 * fieldList and typeList. A subclass's init fills the source type and the name mapping. Its
 * buildFilter adds query conditions, and its appendRow places values into arrays by field position
 * with setFieldValue. getDataSetBuilder creates a builder with that same column order. createEntry
 * then copies a finished DataSet into the form's plandetail entry grid, field by field in
 * fieldList order, through getValueSetter and addValueSetterRow.
 */
package kd.qmc.qcnp.business.helper.datasource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 抽象数据源对象
 */
public abstract class AbstractDataSource extends IDataSource {
	
	/**
	 * 数据源类型
	 */
	private String sourceType;
	
	/**
	 * 元数据的Filter
	 */
	private List<QFilter> metaFilter;
	
	/**
	 * 与生成结果的映射关系
	 */
	private Map<String,String> reflexMap;

	// ------------------------------------------抽象方法----------------------------------------------
	/**
	 * 获取业务数据实体
	 * 
	 * @return
	 */
	abstract public MainEntityType getDataSourceMeta();
	
	// ------------------------------------------公共方法----------------------------------------------
	public String getSplitStr(String splitstr) {
		// Returns the mapped name when the key is in the mapping, and the input unchanged
		// otherwise. With DataSourceInv, "org" yields "invorg", while "warehouse" comes back as
		// "warehouse". Calling getReflexMap first makes sure reflexMap is non-null before the
		// field is read directly on the next line.
		if(getReflexMap().containsKey(splitstr))
			return reflexMap.get(splitstr);
		else
			return splitstr;
	}
	
	public String getSourceType() {
		return sourceType;
	}

	protected void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public List<QFilter> getMetaFilter() {
		if(CollectionUtils.isEmpty(this.metaFilter))
			this.metaFilter=new LinkedList<QFilter>();
		return metaFilter;
	}
	
	public Map<String, String> getReflexMap() {
		// A null or empty map is replaced by a new HashMap, so an empty map passed to setReflexMap
		// is discarded on the next get.
		if(MapUtils.isEmpty(this.reflexMap))
			this.reflexMap=new HashMap<String, String>(16);
		return reflexMap;
	}

	public void setReflexMap(Map<String, String> reflexMap) {
		this.reflexMap = reflexMap;
	}
	
	// ------------------------------------------公共方法----------------------------------------------
	
	protected void setFieldValue(Object[] newRow, Object rowField,String dataFieldName) {
		// Writes the value at the named field's position in the shared layout. For example,
		// "materialid" is the fourth field, so the value lands in newRow[3]. A name that is not in
		// fieldList is skipped without error.
		int index=fieldList.indexOf(dataFieldName);
		if (index >= 0)
			newRow[index] = rowField;
	}

	/**
	 * 获取生成的结果集Bulider
	 * 
	 * @return
	 */
	@Override
	public DataSetBuilder getDataSetBuilder() {
		// Names and types come from the two parallel static lists, so the builder's columns line
		// up with the positions that setFieldValue writes to.
		RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldList.toArray(new String[] {}), typeList.toArray(new DataType[] {}));
		return Algo.create(ImmInvModelHelper.class.getName()).createDataSetBuilder(rowMeta);
	}

	/**
	 * 给单据体赋值
	 * 
	 * @param dataSet
	 * @param plugin
	 */
	@Override
	public void createEntry(DataSet dataSet, AbstractFormPlugin plugin) {
		final IFormView view = plugin.getView();
		final AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();

		// The setter declares every field of fieldList, and each row then supplies its values in
		// that same order. The loop reads the DataSet through to its end.
		TableValueSetter valueSetter = getValueSetter();
		while (dataSet.hasNext()) {
			addValueSetterRow(valueSetter, dataSet.next());
		}

		model.beginInit();
		model.batchCreateNewEntryRow("plandetail", valueSetter);
		model.endInit();

		view.updateView("plandetail");
	}

	/**
	 * 添加数据到EntityRowSetter
	 * 
	 * @param valueSetter
	 * @param row
	 */
	public void addValueSetterRow(TableValueSetter valueSetter, Row row) {
		// Each column is read by name, so the row must carry every name in fieldList, as rows
		// built from getDataSetBuilder's layout do.
		final int size = fieldList.size();
		final Object[] valueArr = new Object[size];
		for (int i = 0; i < size; i++) {
			valueArr[i] = row.get(fieldList.get(i));
		}
		valueSetter.addRow(valueArr);
	}

	/**
	 * 获取Entity 表值行参数
	 * 
	 * @return
	 */
	public TableValueSetter getValueSetter() {
		// 定义（多值）行参数
		final TableValueSetter vs = new TableValueSetter();
		// 给多值参数的字段赋值（即每个字段的值）
		for (String field : fieldList) {
			vs.addField(field);
		}
		return vs;
	}
	
}
