package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an open transaction: it keeps the undo steps of the writes made inside it.
 */
public class TXHandle {

    private final List<Runnable> undoSteps = new ArrayList<>();
    private boolean rollback;

    public void onRollback(Runnable undo) {
        undoSteps.add(undo);
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        synchronized (TX.class) {
            TX.OPEN.remove(this);
            TXHandle outer = TX.OPEN.peek();
            if (rollback) {
                for (int i = undoSteps.size() - 1; i >= 0; i--) {
                    undoSteps.get(i).run();
                }
            } else if (null != outer) {
                undoSteps.forEach(outer::onRollback);
            }
        }
    }
}
