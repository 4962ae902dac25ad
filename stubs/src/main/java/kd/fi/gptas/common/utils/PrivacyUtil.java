// Stand-in for the platform's kd.fi.gptas.common.utils.PrivacyUtil: the GPT platform's privacy agreement state of the user and tenant (see README).
package kd.fi.gptas.common.utils;

import java.util.Map;

public final class PrivacyUtil {
    private PrivacyUtil() {
    }

    /** Flags error, isAdmin, adminAgree (and the user's own agreement); every key the callers read is present. */
    public static Map<String, Boolean> isAgreePrivacy() {
        throw new UnsupportedOperationException("TODO");
    }
}
