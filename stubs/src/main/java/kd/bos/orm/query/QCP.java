// Stand-in for the platform's comparison-operator constants kd.bos.orm.query.QCP (see README).
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}
