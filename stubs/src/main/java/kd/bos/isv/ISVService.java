// Stand-in for the platform's kd.bos.isv.ISVService: tells the environment's ISV (developer): the data file's
// settings "isv", kingdee by default (see README).
package kd.bos.isv;

import standin.Store;

public final class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        String isv = Store.get() == null ? null : Store.get().settings.getString("isv");
        return new ISVInfo(isv == null || isv.isEmpty() ? "kingdee" : isv);
    }
}
