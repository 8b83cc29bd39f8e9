package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Replacement of the quality base-data app's data utility.
 */
public class DynamicObjDataUtil {

    /**
     * The field as a Long; 0 when there is no object.
     */
    public static Long getDynamicObjectLongData(DynamicObject obj, String field) {
        return null == obj ? 0L : obj.getLong(field);
    }
}
