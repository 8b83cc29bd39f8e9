package kd.bos.dataentity;

/**
 * Stand-in for the platform's operation options; none are read here.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
