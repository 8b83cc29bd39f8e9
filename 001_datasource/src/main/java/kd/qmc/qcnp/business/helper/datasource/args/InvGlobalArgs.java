package kd.qmc.qcnp.business.helper.datasource.args;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import lombok.Getter;
import lombok.Setter;

/**
 * Arguments of one run over several schemes: the current user and org, the algorithm key, and
 * the ids of the bills pushed so far.
 */
@Setter
@Getter
public class InvGlobalArgs {

    /**
     * 当前用户
     */
    private Long userId;

    /**
     * 当前组织
     */
    private Long orgId;

    /**
     * 算法执行key
     */
    private String algoKey;

    /**
     * 下推生成的单据id
     */
    private List<Long> targetIds;

    public InvGlobalArgs(Long userId, Long orgId, String algoKey, List<Long> targetIds) {
        this.userId = userId;
        this.orgId = orgId;
        this.algoKey = algoKey;
        this.targetIds = targetIds;
    }

    /**
     * 当前用户是否管理员
     */
    public boolean isAdmin() {
        return PermissionServiceHelper.isAdminUser(userId);
    }
}
