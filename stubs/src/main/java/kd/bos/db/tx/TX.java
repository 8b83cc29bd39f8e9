package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the platform's transactions: the store's writes inside an open handle can be
 * undone by it.
 */
public class TX {

    static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    public static synchronized TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.push(handle);
        return handle;
    }

    /**
     * The innermost open handle, or null outside any transaction.
     */
    public static synchronized TXHandle current() {
        return OPEN.peek();
    }
}
