// Stand-in part: the host's in-memory database. Filled from the "data" of the user's JSON data file (one
// list of records per entity); it also holds that file's "settings" and "user". Queries flatten dotted
// paths, filter with standin.Filters, order and select as the platform's ORM does.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Store current;

    private final Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    public final JSONObject settings;
    public final JSONObject user;

    public Store(JSONObject file) {
        this.settings = file.getJSONObject("settings") == null ? new JSONObject() : file.getJSONObject("settings");
        this.user = file.getJSONObject("user") == null ? new JSONObject() : file.getJSONObject("user");
        JSONObject data = file.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                DynamicObjectType type = Meta.get(entity).type;
                for (Object row : data.getJSONArray(entity)) {
                    Map<String, Object> raw = fromJson(type, (JSONObject) row);
                    table(entity).put((Long) raw.get("id"), raw);
                }
            }
        }
        current = this;
    }

    public static Store get() {
        return current;
    }

    /** The stored parameters of an app (settings "appParam".APPID), created when absent. */
    public JSONObject appParam(String appId) {
        JSONObject params = settings.getJSONObject("appParam");
        if (params == null) {
            params = new JSONObject();
            settings.put("appParam", params);
        }
        if (params.getJSONObject(appId) == null) {
            params.put(appId, new JSONObject());
        }
        return params.getJSONObject(appId);
    }

    /** The table an entity's records live in: its own, or the one its metadata's "table" names. */
    private static String tableName(String entity) {
        String table = Meta.get(entity).json.getString("table");
        return table == null ? entity : table;
    }

    private Map<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(tableName(entity), k -> new LinkedHashMap<>());
    }

    /** A record of the data file in stored form: references as pks, entries as lists of rows. */
    private static Map<String, Object> fromJson(DynamicObjectType type, JSONObject json) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties()) {
            Object v = json.get(p.getName());
            switch (p.getKind()) {
                case "basedata": case "long":
                    raw.put(p.getName(), v == null ? ("long".equals(p.getKind()) ? 0L : null) : Values.toLong(v));
                    break;
                case "mulbasedata":
                    List<Long> pks = new ArrayList<>();
                    if (v != null) {
                        ((JSONArray) v).forEach(pk -> pks.add(Values.toLong(pk)));
                    }
                    raw.put(p.getName(), pks);
                    break;
                case "entry":
                    List<Map<String, Object>> rows = new ArrayList<>();
                    if (v != null) {
                        ((JSONArray) v).forEach(r -> rows.add(fromJson(p.getItemType(), (JSONObject) r)));
                    }
                    raw.put(p.getName(), rows);
                    break;
                default:
                    raw.put(p.getName(), v == null ? Values.defaultValue(p) : Values.convert(p, v));
            }
        }
        return raw;
    }

    /** A stored record as a full DynamicObject (references loaded two levels deep), or null. */
    public synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> raw = table(entity).get(Values.toLong(pk));
        return raw == null ? null : toObject(Meta.get(entity).type, raw, 2);
    }

    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = raw.get(p.getName());
            switch (p.getKind()) {
                case "basedata":
                    obj.set(p.getName(), v == null ? null : ref(p.getRefEntity(), (Long) v, depth));
                    break;
                case "mulbasedata":
                    DynamicObjectCollection items = obj.getDynamicObjectCollection(p.getName());
                    for (Object pk : (List<?>) v) {
                        items.addNew().set("fbasedataid", ref(p.getRefEntity(), (Long) pk, depth));
                    }
                    break;
                case "entry":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    for (Object r : (List<?>) v) {
                        rows.add(toObject(p.getItemType(), (Map<String, Object>) r, depth));
                    }
                    break;
                default:
                    obj.set(p.getName(), v);
            }
        }
        return obj;
    }

    private DynamicObject ref(String entity, Long pk, int depth) {
        Map<String, Object> raw = table(entity).get(pk);
        if (raw == null) {
            return null;
        }
        if (depth > 0) {
            return toObject(Meta.get(entity).type, raw, depth - 1);
        }
        DynamicObject stub = new DynamicObject(Meta.get(entity).type);
        stub.set("id", pk);
        return stub;
    }

    /** Stores a record (a new pk when it has none) and returns its pk. */
    public synchronized Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        if (obj.getLong("id") == 0L) {
            // A new pk is one more than the largest pk already in the entity's table, so an empty
            // table's first record gets 100001. The platform draws new pks from its id generator
            // instead of from the table's current maximum.
            obj.set("id", nextId(table(entity).keySet()));
        }
        table(entity).put(obj.getLong("id"), toRaw(obj));
        // Saving also writes a "[saved] ENTITY PK" line into the output the runner shows after the
        // action. The platform's save writes nothing there.
        Host.print("[saved] " + entity + " " + obj.getPkValue());
        return obj.getPkValue();
    }

    private static long nextId(Collection<Long> ids) {
        return ids.stream().mapToLong(Long::longValue).max().orElse(100000L) + 1;
    }

    private static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            switch (p.getKind()) {
                case "basedata":
                    raw.put(p.getName(), v == null ? null : Values.toLong(v));
                    break;
                case "mulbasedata":
                    List<Long> pks = new ArrayList<>();
                    ((DynamicObjectCollection) v).forEach(r -> pks.add(Values.toLong(r.get("fbasedataid"))));
                    raw.put(p.getName(), pks);
                    break;
                case "entry":
                    List<Map<String, Object>> rows = new ArrayList<>();
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject r : (DynamicObjectCollection) v) {
                        if (r.getLong("id") == 0L) {
                            r.set("id", nextId(ids) + obj.getLong("id") * 1000);
                        }
                        ids.add(r.getLong("id"));
                        rows.add(toRaw(r));
                    }
                    raw.put(p.getName(), rows);
                    break;
                default:
                    raw.put(p.getName(), v);
            }
        }
        return raw;
    }

    public synchronized boolean delete(String entity, Object pk) {
        boolean found = table(entity).remove(Values.toLong(pk)) != null;
        if (found) {
            // Only a delete that found a record writes a "[deleted]" line into the runner's
            // output. The platform's delete writes nothing there.
            Host.print("[deleted] " + entity + " " + pk);
        }
        return found;
    }

    /** The values of a dotted field path on a stored record (several for entries and mulbasedata). */
    public List<Object> values(DynamicObjectType type, Map<String, Object> raw, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = type.getProperty(head);
        if (p == null && head.endsWith("_id") && rest == null) {
            p = type.getProperty(head.substring(0, head.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("No field " + path + " on " + type.getName());
        }
        Object v = raw.get(p.getName());
        List<Object> out = new ArrayList<>();
        switch (p.getKind()) {
            case "basedata":
                if (rest == null || "id".equals(rest)) {
                    out.add(v == null ? 0L : v);
                } else {
                    Map<String, Object> target = v == null ? null : table(p.getRefEntity()).get(v);
                    out.addAll(target == null ? Arrays.asList((Object) null)
                            : values(Meta.get(p.getRefEntity()).type, target, rest));
                }
                break;
            case "mulbasedata":
                for (Object pk : (List<?>) v) {
                    if (rest == null || rest.matches("fbasedataid(_id|\\.id)?")) {
                        out.add(pk);
                    } else {
                        Map<String, Object> target = table(p.getRefEntity()).get(pk);
                        out.addAll(values(Meta.get(p.getRefEntity()).type, target,
                                rest.replaceFirst("^fbasedataid\\.", "")));
                    }
                }
                break;
            case "entry":
                for (Object row : (List<?>) v) {
                    out.addAll(values(p.getItemType(), (Map<String, Object>) row, rest));
                }
                break;
            default:
                out.add(v);
        }
        return out;
    }

    private List<Map<String, Object>> select(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Meta.get(entity).type;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            Function<String, List<Object>> values = path -> values(type, raw, path);
            if (Filters.testAll(filters, values)) {
                rows.add(raw);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<Map<String, Object>> order = null;
            for (String spec : orderBy.split(",")) {
                String[] parts = spec.trim().split("\\s+");
                Comparator<Map<String, Object>> c = Comparator.comparing(
                        r -> values(type, r, parts[0]).stream().findFirst().orElse(null), Values::compare);
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows;
    }

    /** Full records matching the filters, as BusinessDataServiceHelper.load gives them. */
    public synchronized List<DynamicObject> loadAll(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> raw : select(entity, filters, orderBy)) {
            out.add(toObject(Meta.get(entity).type, raw, 2));
        }
        return out;
    }

    /**
     * Plain rows of the selected fields ("path [alias]", comma separated), as QueryServiceHelper.query
     * gives them: references as pks, one row per value of a multi-valued path (none gives nulls).
     */
    public synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Meta.get(entity).type;
        List<String[]> cols = new ArrayList<>();
        DynamicObjectType out = new DynamicObjectType(entity);
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            String name = parts.length > 1 ? parts[1] : parts[0];
            cols.add(new String[] {parts[0], name});
            out.addProperty(new DynamicProperty(name, "raw", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(out);
        for (Map<String, Object> raw : select(entity, filters, orderBy)) {
            List<List<Object>> values = new ArrayList<>();
            int n = 1;
            for (String[] col : cols) {
                List<Object> v = values(type, raw, col[0]);
                values.add(v);
                n = Math.max(n, v.size());
            }
            for (int i = 0; i < n; i++) {
                DynamicObject row = new DynamicObject(out);
                for (int c = 0; c < cols.size(); c++) {
                    List<Object> v = values.get(c);
                    row.set(cols.get(c)[1], v.isEmpty() ? null : v.get(v.size() == 1 ? 0 : i));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** Whether a stored record of any entity refers to pk of entity through a basedata / mulbasedata field. */
    public synchronized boolean isReferenced(String entity, Object pk) {
        Long id = Values.toLong(pk);
        for (Map.Entry<String, Map<Long, Map<String, Object>>> t : tables.entrySet()) {
            DynamicObjectType type = Meta.get(t.getKey()).type;
            for (Map<String, Object> raw : t.getValue().values()) {
                if (refers(type, raw, entity, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObjectType type, Map<String, Object> raw, String entity, Long id) {
        for (DynamicProperty p : type.getProperties()) {
            Object v = raw.get(p.getName());
            if ("entry".equals(p.getKind())) {
                for (Object row : (List<?>) v) {
                    if (refers(p.getItemType(), (Map<String, Object>) row, entity, id)) {
                        return true;
                    }
                }
            } else if (p.getRefEntity() != null && tableName(entity).equals(tableName(p.getRefEntity()))
                    && ("basedata".equals(p.getKind()) ? id.equals(v) : ((List<?>) v).contains(id))) {
                return true;
            }
        }
        return false;
    }

    /** A deep copy of all stored records, for a transaction's rollback (see restore). */
    public synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Long, Map<String, Object>> t = new LinkedHashMap<>();
            rows.forEach((pk, raw) -> t.put(pk, (Map<String, Object>) deepCopy(raw)));
            copy.put(entity, t);
        });
        return copy;
    }

    /** Puts back the records of a snapshot, dropping every change made since. */
    public synchronized void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    private static Object deepCopy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> copy.put(k, deepCopy(x)));
            return copy;
        }
        if (v instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) v).forEach(x -> copy.add(deepCopy(x)));
            return copy;
        }
        return v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v;
    }
}
