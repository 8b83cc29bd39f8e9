package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's org service, answering from the saved org relations
 * (bos_org_relation: fromorg, toorg, viewtype).
 */
public class OrgUnitServiceHelper {

    /**
     * The orgs that the org delegates to in the target view, such as "06" for quality inspection.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeDisabled) {
        QFilter filter = new QFilter("fromorg", "=", orgId).and("viewtype", "=", toViewType);
        return MemoryStore.query("bos_org_relation", filter.toArray()).stream()
                .map(row -> (Long) MemoryStore.read(row, "toorg")).collect(Collectors.toList());
    }
}
