// Stand-in for the platform's kd.bos.context.RequestContext: the current user's request context, read from the data file's "user" and "settings" (see README).
package kd.bos.context;

import kd.bos.lang.Lang;
import standin.Store;

public final class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Store.get().user.getLongValue("id");
    }

    public String getUserName() {
        return Store.get().user.getString("name");
    }

    public String getTenantCode() {
        return Store.get().settings.getString("tenant");
    }

    public String getTenantId() {
        return Store.get().settings.getString("tenant");
    }

    public String getAccountId() {
        return Store.get().settings.getString("account");
    }

    public Lang getLang() {
        return Lang.get();
    }
}
