/*
 * Converts QFilter lists to a JSON array and back. Each filter becomes an object with its
 * property, compare operator, encoded value and a nests array of op and filter pairs, with nested
 * filters handled by recursion. Decoding mirrors this: it rebuilds each filter with the QFilter
 * constructor and reattaches the nests in stored order with or() or and(). Null list entries come
 * back as nulls, and malformed structure raises IllegalArgumentException.
 */
package kd.fi.fatvs.common.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * Round trip of a list of QFilters (with their nests, operators and values) through a JSON string.
 * Values may be strings, numbers, booleans, dates (stored as {"date": millis}) and lists of those.
 */
public final class SerializationUtil {
    /**
     * Sole key of the object that marks a date value; decoding treats any JSON object in a value
     * position as a date.
     */
    private static final String DATE_KEY = "date";

    private SerializationUtil() {
    }

    public static String toQFilterListJson(List<QFilter> filters) {
        JSONArray array = new JSONArray();
        // A null list is written as "[]", which decodes to an empty list rather than null.
        if (filters != null) {
            for (QFilter f : filters) {
                array.add(f == null ? null : encodeFilter(f));
            }
        }
        return array.toJSONString();
    }

    public static List<QFilter> fromQFilterListJson(String json) {
        List<QFilter> result = new ArrayList<>();
        // Null or blank text gives an empty, modifiable list instead of a parse error.
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        for (Object o : JSON.parseArray(json)) {
            // A JSON null keeps its slot as a null filter, while a non-object element such as a
            // number fails in asMap.
            result.add(o == null ? null : decodeFilter(asMap(o)));
        }
        return result;
    }

    private static JSONObject encodeFilter(QFilter f) {
        JSONObject obj = new JSONObject();
        obj.put("property", f.getProperty());
        obj.put("cp", f.getCP());
        obj.put("value", encodeValue(f.getValue()));
        JSONArray nests = new JSONArray();
        // Nests are written in getNests order and decoding replays that order, so the and/or chain
        // is rebuilt in the same sequence.
        for (QFilter.Nest n : f.getNests()) {
            JSONObject nest = new JSONObject();
            nest.put("op", n.getOp());
            nest.put("filter", encodeFilter(n.getFilter()));
            nests.add(nest);
        }
        obj.put("nests", nests);
        return obj;
    }

    private static QFilter decodeFilter(Map<?, ?> obj) {
        // Property and cp must be JSON strings; another type such as a number fails these casts
        // with ClassCastException.
        QFilter f = new QFilter((String) obj.get("property"), (String) obj.get("cp"), decodeValue(obj.get("value")));
        Object nests = obj.get("nests");
        if (nests instanceof List) {
            for (Object o : (List<?>) nests) {
                Map<?, ?> nest = asMap(o);
                QFilter child = decodeFilter(asMap(nest.get("filter")));
                // Any op other than "or" in any letter case, including a missing op, is joined
                // with and.
                if ("or".equalsIgnoreCase((String) nest.get("op"))) {
                    f.or(child);
                } else {
                    f.and(child);
                }
            }
        }
        return f;
    }

    private static Object encodeValue(Object v) {
        // Scalars pass through unchanged for fastjson to write directly.
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        // Characters become one-letter strings, so they decode as String, not Character.
        if (v instanceof Character) {
            return v.toString();
        }
        // A date becomes an object holding its epoch milliseconds, which keeps the instant but not
        // the subclass, so a Timestamp comes back as a plain Date without its nanoseconds.
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put(DATE_KEY, ((Date) v).getTime());
            return d;
        }
        // Collections and arrays both become JSON arrays, encoded element by element, and both
        // decode to an ArrayList.
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) v) {
                a.add(encodeValue(o));
            }
            return a;
        }
        // Primitive arrays work too, since Array.get boxes each element.
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.add(encodeValue(Array.get(v, i)));
            }
            return a;
        }
        // Any other type, such as an enum or a Map, stops the whole serialization.
        throw new IllegalArgumentException("Cannot serialize filter value of type " + v.getClass().getName());
    }

    private static Object decodeValue(Object v) {
        // Only an object whose date entry is a number is accepted, so map values cannot appear in
        // a filter.
        if (v instanceof Map) {
            Object millis = ((Map<?, ?>) v).get(DATE_KEY);
            if (!(millis instanceof Number)) {
                throw new IllegalArgumentException("Unknown filter value object: " + v);
            }
            return new Date(((Number) millis).longValue());
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(decodeValue(o));
            }
            return list;
        }
        // Strings, booleans, null and numbers come back as parsed. fastjson picks the number type,
        // so a small Long returns as Integer and a fraction as BigDecimal.
        return v;
    }

    /**
     * Shared check for list elements, nest entries and nested filters.
     */
    private static Map<?, ?> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("Expected a JSON object but got: " + o);
        }
        return (Map<?, ?>) o;
    }
}
