// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON text to and from objects with
// fastjson; a plain Map class gets plain nested maps (key order kept) and lists, a raw Set or List its whole
// numbers as Longs, as platform ids are (see README).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (Map.class.isAssignableFrom(cls) && !JSONObject.class.isAssignableFrom(cls)) {
            return cls.cast(plain(JSON.parseObject(json, Feature.OrderedField)));
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Collection<Object> values = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
            JSON.parseArray(json).forEach(v -> values.add(v instanceof Integer ? Long.valueOf((Integer) v) : v));
            return cls.cast(values);
        }
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
