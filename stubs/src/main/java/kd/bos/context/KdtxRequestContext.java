package kd.bos.context;

/**
 * Stand-in for the distributed transaction context: the branch that a participant runs under.
 */
public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> CURRENT = new ThreadLocal<>();

    private final String branchId;

    public KdtxRequestContext(String branchId) {
        this.branchId = branchId;
    }

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    public static void set(KdtxRequestContext context) {
        CURRENT.set(context);
    }

    public String getBranchId() {
        return branchId;
    }
}
