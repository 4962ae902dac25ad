// Stand-in part: the host's metadata loader. One JSON file per form/entity under metadata/ (format in
// README): fields with their kinds, model kind, plug-ins, list plug-ins and columns, controls, operations.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

/**
 * Loads the metadata of a form or entity from the classpath resource /metadata/<id>.json, keeping
 * the JSON's field order, and caches each Meta by id. The cache is a plain map read and written
 * only inside the synchronized get, so the first call parses the file and later calls return the
 * same instance; an id with no resource throws IllegalArgumentException. Each field kind is
 * written as "kind" or "kind:ref". A nested JSON object becomes an entry type whose rows carry id
 * and seq, and mulbasedata gets an item type holding id and fbasedataid. Captions are applied to
 * entry fields by their own names as well.
 */
public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();

    public final String id;
    public final JSONObject json;
    public final DynamicObjectType type;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = buildType(id, json.getJSONObject("fields"), false);
        JSONObject captions = json.getJSONObject("captions");
        if (captions != null) {
            caption(type, captions);
        }
    }

    /** Field captions from the metadata's "captions" (entry fields by their own names). */
    private static void caption(DynamicObjectType type, JSONObject captions) {
        for (DynamicProperty p : type.getProperties()) {
            if (captions.getString(p.getName()) != null) {
                p.setDisplayName(new LocaleString(captions.getString(p.getName())));
            }
            if ("entry".equals(p.getKind())) {
                caption(p.getItemType(), captions);
            }
        }
    }

    public static synchronized Meta get(String id) {
        Meta meta = CACHE.get(id);
        if (meta == null) {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for form or entity " + id);
                }
                meta = new Meta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, meta);
        }
        return meta;
    }

    private static DynamicObjectType buildType(String name, JSONObject fields, boolean entryRow) {
        DynamicObjectType type = entryRow ? new DynamicObjectType(name) : new MainEntityType(name);
        type.addProperty(property("id", "long", null, null));
        if (entryRow) {
            type.addProperty(new DynamicProperty("seq", "int", null, null));
        }
        if (fields == null) {
            return type;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                type.addProperty(new EntryProp(f.getKey(), "entry", null,
                        buildType(f.getKey(), (JSONObject) f.getValue(), true)));
                continue;
            }
            String[] kind = String.valueOf(f.getValue()).split(":");
            String ref = kind.length > 1 ? kind[1] : null;
            DynamicObjectType item = null;
            if ("mulbasedata".equals(kind[0])) {
                item = new DynamicObjectType(f.getKey());
                item.addProperty(new DynamicProperty("id", "long", null, null));
                item.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
            }
            type.addProperty(property(f.getKey(), kind[0], ref, item));
        }
        return type;
    }

    private static DynamicProperty property(String name, String kind, String ref, DynamicObjectType item) {
        switch (kind) {
            case "text": case "mtext": case "combo": case "mulcombo":
                return new TextProp(name, kind, ref, item);
            case "decimal":
                return new DecimalProp(name, kind, ref, item);
            case "long":
                return new BigIntProp(name, kind, ref, item);
            case "basedata":
                return new BasedataProp(name, kind, ref, item);
            default:
                return new DynamicProperty(name, kind, ref, item);
        }
    }

    public String caption() {
        return json.getString("caption") == null ? id : json.getString("caption");
    }

    /** bill, base, dynamic (a form with no stored entity), param (an app's parameter form) or report. */
    public String model() {
        return json.getString("model") == null ? "dynamic" : json.getString("model");
    }

    public List<String> list(String key) {
        List<String> values = json.getJSONArray(key) == null ? null : json.getJSONArray(key).toJavaList(String.class);
        return values == null ? new ArrayList<>() : values;
    }

    public JSONObject control(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getJSONObject(key);
    }

    public Map<String, Object> controls() {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? new HashMap<>() : controls;
    }
}
