package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's filter builder: ANDs the rows of a saved filter into a QFilter
 * (null for none).
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreUnknownFields) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.filterRow) {
            QFilter rowFilter = new QFilter(row.fieldName, row.compareType, row.value);
            qFilter = null == qFilter ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
