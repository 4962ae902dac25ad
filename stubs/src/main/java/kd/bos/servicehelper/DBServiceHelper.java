// Stand-in for the platform's kd.bos.servicehelper.DBServiceHelper: ids from a counter seeded by the clock (see README).
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public final class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    private DBServiceHelper() {
    }

    /** A new unique id as a String. */
    public static String genStringId() {
        return String.valueOf(NEXT.incrementAndGet());
    }
}
