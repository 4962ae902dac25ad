// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a record of named values typed by
// its DynamicObjectType; dotted paths and "x_id" (the pk of reference x) are read through (see README).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), Values.defaultValue(p));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (type.getProperty(name) != null) {
            return values.get(type.getProperty(name).getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = values.get(type.getProperty(name.substring(0, dot)).getName());
            String rest = name.substring(dot + 1);
            return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object ref = values.get(type.getProperty(name.substring(0, name.length() - 3)).getName());
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        throw new IllegalArgumentException("No field " + name + " on " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("No field " + name + " on " + type.getName());
        }
        values.put(p.getName(), Values.convert(p, value));
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public DynamicObject getDynamicObject(int ordinal) {
        return (DynamicObject) get(ordinal);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return (LocaleString) get(name);
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
