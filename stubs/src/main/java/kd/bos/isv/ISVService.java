// Stand-in for the platform's kd.bos.isv.ISVService: tells the environment's ISV; here always kingdee (see README).
package kd.bos.isv;

public final class ISVService {
    private static final ISVInfo ISV_INFO = new ISVInfo("kingdee");

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return ISV_INFO;
    }
}
