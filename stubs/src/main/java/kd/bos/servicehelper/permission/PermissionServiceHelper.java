package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's permission service, answering from the saved users (bos_user:
 * isadmin, and permorgs rows of org). An admin user may see every org (bos_org).
 */
public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        DynamicObject user = MemoryStore.find(userId);
        return null != user && user.getBoolean("isadmin");
    }

    public static List<Long> getAllPermissionOrgs(long userId, String appId, String permItemId) {
        if (isAdminUser(userId)) {
            return MemoryStore.query("bos_org", null).stream().map(org -> org.getLong("id"))
                    .collect(Collectors.toList());
        }
        DynamicObject user = MemoryStore.find(userId);
        return null == user ? new ArrayList<>() : user.getDynamicObjectCollection("permorgs").stream()
                .map(row -> (Long) MemoryStore.read(row, "org")).collect(Collectors.toList());
    }
}
