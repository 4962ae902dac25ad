// Stand-in part: how the platform stand-in converts, compares and prints field values (see README).
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Converts values set on a field into the Java type that the field's kind string calls for, and
 * gives each kind its empty default. Blank, zero or null input becomes zero, an empty collection
 * or null. Reference fields turn a number, text or object into a primary key and load the record
 * from Store, with 0 or null giving no reference. Multi-reference fields wrap each such record in
 * a new row under fbasedataid. compare sorts nulls first and numbers by decimal value. show
 * renders values as text, and isBlank relies on show to decide whether a value is empty.
 */
public final class Values {
    private Values() {
    }

    public static Object defaultValue(DynamicProperty p) {
        switch (p.getKind()) {
            case "text": case "combo": case "mulcombo":
                return "";
            case "mtext":
                return new OrmLocaleValue();
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "entry": case "mulbasedata":
                return new DynamicObjectCollection(p.getItemType());
            default:
                return null;
        }
    }

    /** Converts a value set on a field to the field's kind, as the platform's model does. */
    public static Object convert(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "text": case "combo":
                return v == null ? null : String.valueOf(v);
            case "mulcombo":
                Collection<?> values = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                        : v instanceof Collection ? (Collection<?>) v : null;
                return values == null ? (v == null ? null : String.valueOf(v)) : values.isEmpty() ? ""
                        : values.stream().map(String::valueOf).collect(Collectors.joining(",", ",", ","));
            case "mtext":
                OrmLocaleValue text = new OrmLocaleValue();
                if (v instanceof Map) {
                    ((Map<?, ?>) v).forEach((k, t) -> text.put(String.valueOf(k), t == null ? null : String.valueOf(t)));
                } else if (v != null) {
                    text.setLocaleValue(String.valueOf(v));
                }
                return text;
            case "int":
                return v == null ? 0 : toLong(v).intValue();
            case "long":
                return v == null ? 0L : toLong(v);
            case "decimal":
                return v == null ? BigDecimal.ZERO : toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "basedata":
                return toRef(p.getRefEntity(), v);
            case "mulbasedata":
                return toMulRef(p, v);
            case "entry":
                return v == null ? new DynamicObjectCollection(p.getItemType()) : v;
            default:
                return v;
        }
    }

    private static DynamicObject toRef(String entity, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        Long pk = toLong(v);
        return pk == null || pk == 0L ? null : Store.get().load(entity, pk);
    }

    private static DynamicObjectCollection toMulRef(DynamicProperty p, Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                : v == null ? java.util.List.of() : java.util.List.of(v);
        for (Object item : items) {
            if (item instanceof DynamicObject
                    && ((DynamicObject) item).getDynamicObjectType() == p.getItemType()) {
                rows.add((DynamicObject) item);
            } else {
                DynamicObject ref = toRef(p.getRefEntity(), item);
                if (ref != null) {
                    rows.addNew().set("fbasedataid", ref);
                }
            }
        }
        return rows;
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** An empty value: null, a blank text, or an empty collection. */
    public static boolean isBlank(Object v) {
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        return v == null || !(v instanceof DynamicObject) && show(v).trim().isEmpty();
    }

    /** Orders values as a database would: nulls first, numbers by value, dates by time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** What a user sees of a value: a reference by its name, a date as a date, a number plainly. */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String f : new String[] {"name", "number"}) {
                if (o.getDynamicObjectType().getProperty(f) != null) {
                    return String.valueOf(o.get(f));
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream()
                    .map(r -> show(r.getDynamicObjectType().getProperty("fbasedataid") != null ? r.get("fbasedataid") : r))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(Values::show).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(v);
    }
}
