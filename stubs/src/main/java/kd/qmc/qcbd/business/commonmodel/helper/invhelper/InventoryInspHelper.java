package kd.qmc.qcbd.business.commonmodel.helper.invhelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Replacement of the quality base-data app's helper for inventory inspection schemes
 * (entity qcbd_invimpscheme).
 */
public class InventoryInspHelper {

    public static final String SCHEME_ENTITY = "qcbd_invimpscheme";

    public static DynamicObject[] getInvSchemes(QFilter filter) {
        return BusinessDataServiceHelper.load(SCHEME_ENTITY, "*", filter.toArray());
    }

    /**
     * Records a run's status ("A" done, "B" not done), message and time on the scheme; the caller
     * saves it.
     */
    public static void setExeLog(DynamicObject invScheme, String status, String message) {
        invScheme.set("exestatus", status);
        invScheme.set("exemessage", message);
        invScheme.set("exetime", KDDateUtils.now());
    }

    /**
     * Empty when every scheme may push to the org (its quaorg is empty or is that org); otherwise
     * "errInvSb" holds the reason.
     */
    public static Map<String, Object> permissionCheck(Set schemeIds, Long orgId) {
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder errInvSb = new StringBuilder();
        for (DynamicObject scheme : getInvSchemes(new QFilter("id", "in", schemeIds))) {
            DynamicObject quaOrg = scheme.getDynamicObject("quaorg");
            if (null != quaOrg && !orgId.equals(quaOrg.getLong("id"))) {
                errInvSb.append(String.format("Scheme %s may not push to inspection org %s, only to %s;",
                        scheme.getString("number"), orgId, quaOrg.getLong("id")));
            }
        }
        if (errInvSb.length() > 0) {
            result.put("errInvSb", errInvSb);
        }
        return result;
    }
}
