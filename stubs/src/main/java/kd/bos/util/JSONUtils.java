// Stand-in for the platform's kd.bos.util.JSONUtils: JSON conversion with fastjson (see README).
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    /** Parses the JSON text into an object of the class. */
    public static <T> T cast(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
