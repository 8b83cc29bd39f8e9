package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's base data control: an org sees the base data it created.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
