// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: the current user of the data file's "user" (see README).
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.url.UrlService;
import standin.Store;

public final class UserServiceHelper {
    static final String DEFAULT_AVATAR = "/images/default_avatar.png";

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Store.get().user.getLongValue("id");
    }

    /** Avatar path per user: the current user's "avatar" else a default path; full URLs when fullUrl. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullUrl) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (Long id : userIds) {
            String avatar = id != null && id == getCurrentUserId() ? Store.get().user.getString("avatar") : null;
            String path = avatar == null || avatar.isEmpty() ? DEFAULT_AVATAR : avatar;
            out.put(id, fullUrl ? UrlService.getImageFullUrl(path) : path);
        }
        return out;
    }
}
