// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: permission checks against the items granted to the user in the data file ("user"."permissions": "entity:item") (see README).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import standin.Store;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The business apps the user may use: the data file's "user"."apps". */
    public static List<String> getUserBizApps(long userId) {
        JSONArray apps = Store.get().user.getJSONArray("apps");
        return apps == null ? new ArrayList<>() : apps.toJavaList(String.class);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONArray granted = Store.get().user.getJSONArray("permissions");
        return userId == Store.get().user.getLongValue("id") && granted != null
                && granted.contains(entityNum + ":" + permItemId);
    }
}
