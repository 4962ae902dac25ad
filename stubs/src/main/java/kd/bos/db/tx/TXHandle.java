// Stand-in for the platform's kd.bos.db.tx.TXHandle: close() commits (keeps the store) unless markRollback was called, then the store snapshot taken at the start is restored (see README).
package kd.bos.db.tx;

import java.util.Map;

import standin.Host;
import standin.Store;

public final class TXHandle implements AutoCloseable {
    private final Map<String, Map<Long, Map<String, Object>>> snapshot = Store.get().snapshot();
    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
            Host.print("[rollback] the transaction's changes are undone");
        }
    }
}
