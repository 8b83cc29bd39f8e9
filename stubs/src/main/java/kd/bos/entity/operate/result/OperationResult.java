package kd.bos.entity.operate.result;

import java.util.List;

/**
 * Stand-in for the result of a platform operation.
 */
public class OperationResult {

    private final List<Object> successPkIds;

    public OperationResult(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /**
     * Success here only means some id came back, unlike the platform's own success flag.
     */
    public boolean isSuccess() {
        return !successPkIds.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
