// Stand-in for the platform's kd.bos.db.tx.TX: a transaction on the stand-in store; its handle snapshots the store and restores it on a rollback (see README).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
