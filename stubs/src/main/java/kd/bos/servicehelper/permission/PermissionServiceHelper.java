// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: permission checks against the items granted to the user in the data file ("user"."permissions": "entity:item") (see README).
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;
import standin.Store;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONArray granted = Store.get().user.getJSONArray("permissions");
        return userId == Store.get().user.getLongValue("id") && granted != null
                && granted.contains(entityNum + ":" + permItemId);
    }
}
