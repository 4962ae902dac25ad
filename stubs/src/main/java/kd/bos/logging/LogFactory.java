// Stand-in for the platform's kd.bos.logging.LogFactory: loggers that write "LEVEL class: message" lines to System.err (see README).
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return (level, msg, t) -> {
            System.err.println(level + " " + cls.getSimpleName() + ": " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        };
    }

    static String format(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
