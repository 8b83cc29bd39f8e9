package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.context.KdtxRequestContext;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Stand-in for a TCC session, run in this process: Try runs the named participant (found as the
 * platform's dispatch finds services) at once under a new branch id; commit runs each confirm and
 * rollback each cancel under the branch id of its Try.
 */
public class TCCSession {

    private final String sceneCode;
    private final List<Object[]> branches = new ArrayList<>();

    public TCCSession(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void Try(String cloudId, String appId, String serviceName, Object param) throws Exception {
        TCCAdapterService participant = (TCCAdapterService) DispatchServiceHelper.getService(cloudId, appId, serviceName);
        String branchId = sceneCode + "-" + UUID.randomUUID();
        branches.add(new Object[]{participant, param, branchId});
        KdtxRequestContext.set(new KdtxRequestContext(branchId));
        try {
            participant.Try(param);
        } finally {
            KdtxRequestContext.set(null);
        }
    }

    public void commit() {
        finish(true);
    }

    public void rollback() {
        finish(false);
    }

    private void finish(boolean confirm) {
        try {
            for (Object[] branch : branches) {
                TCCAdapterService participant = (TCCAdapterService) branch[0];
                KdtxRequestContext.set(new KdtxRequestContext((String) branch[2]));
                if (confirm) {
                    participant.confirm(branch[1], null);
                } else {
                    participant.cancel(branch[1]);
                }
            }
        } catch (Exception e) {
            throw new KDException(e.getMessage(), e);
        } finally {
            KdtxRequestContext.set(null);
            branches.clear();
        }
    }
}
