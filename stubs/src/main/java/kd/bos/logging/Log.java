// Stand-in for the platform's kd.bos.logging.Log: a logger; LogFactory's one writes to System.err (see README).
package kd.bos.logging;

public interface Log {
    void log(String level, String msg, Throwable t);

    default void info(String msg) {
        log("INFO", msg, null);
    }

    default void warn(String msg) {
        log("WARN", msg, null);
    }

    /** Each "{}" in msg takes the next argument. */
    default void warn(String msg, Object... args) {
        log("WARN", LogFactory.format(msg, args), null);
    }

    default void error(String msg) {
        log("ERROR", msg, null);
    }

    default void error(Throwable t) {
        log("ERROR", String.valueOf(t), t);
    }

    default void error(String msg, Throwable t) {
        log("ERROR", msg, t);
    }
}
