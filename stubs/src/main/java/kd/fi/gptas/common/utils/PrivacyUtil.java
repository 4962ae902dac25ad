// Stand-in for the GPT platform's kd.fi.gptas.common.utils.PrivacyUtil: the privacy agreement state of the user and tenant, from the data file's settings "privacy" {error, isAdmin, adminAgree, userAgree} (absent flags are false); the stand-in form gai_privacy_agreement records an agreement there (see README).
package kd.fi.gptas.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public final class PrivacyUtil {
    private PrivacyUtil() {
    }

    /** Flags error, isAdmin, adminAgree and userAgree; every key is present. */
    public static Map<String, Boolean> isAgreePrivacy() {
        Map<String, Boolean> flags = new LinkedHashMap<>();
        for (String key : new String[] {"error", "isAdmin", "adminAgree", "userAgree"}) {
            flags.put(key, state().getBooleanValue(key));
        }
        return flags;
    }

    private static JSONObject state() {
        JSONObject state = Store.get().settings.getJSONObject("privacy");
        return state == null ? new JSONObject() : state;
    }
}
