// Stand-in for the platform's database-side evaluation of kd.bos.orm.query.QFilter on one record (see README).
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/** Evaluates QFilters against one record whose field paths are resolved by the caller. */
public final class Filters {
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern LITERAL_PROPERTY = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Filters() {
    }

    /** All filters must hold; a null or empty array holds; a null entry fails the query, as in the ORM. */
    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> values) {
        boolean ok = true;
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    throw new IllegalArgumentException("A null filter reached the query");
                }
                if (!test(f, values)) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    /** Head and nests left to right, "and" binding tighter than "or"; every part is evaluated so bad fields always surface. */
    public static boolean test(QFilter f, Function<String, List<Object>> values) {
        if (f == null) {
            return true;
        }
        boolean result = false;
        boolean current = testOne(f, values);
        for (QFilter.Nest n : f.getNests()) {
            boolean r = test(n.getFilter(), values);
            if ("or".equalsIgnoreCase(n.getOp())) {
                result |= current;
                current = r;
            } else {
                current &= r;
            }
        }
        return result || current;
    }

    private static boolean testOne(QFilter f, Function<String, List<Object>> values) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        List<Object> vs;
        if (LITERAL_PROPERTY.matcher(prop).matches()) {
            vs = Collections.singletonList(new BigDecimal(prop));
        } else {
            vs = values.apply(prop);
            if (vs == null) {
                vs = Collections.emptyList();
            }
        }
        String cp = f.getCP() == null ? "" : f.getCP().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        Object value = f.getValue();
        switch (cp) {
            case "=":
                if (value == null) {
                    return vs.isEmpty() || vs.stream().anyMatch(v -> v == null);
                }
                return vs.stream().anyMatch(v -> eq(v, value));
            case "!=":
            case "<>":
                if (value == null) {
                    return vs.stream().anyMatch(v -> v != null);
                }
                // A record whose field is null passes "!=" here because no value equals the
                // operand, whereas in SQL a comparison with NULL is unknown and the row is left
                // out.
                return vs.stream().noneMatch(v -> eq(v, value));
            case ">":
                return value != null && vs.stream().anyMatch(v -> v != null && cmp(v, value) > 0);
            case ">=":
                return value != null && vs.stream().anyMatch(v -> v != null && cmp(v, value) >= 0);
            case "<":
                return value != null && vs.stream().anyMatch(v -> v != null && cmp(v, value) < 0);
            case "<=":
                return value != null && vs.stream().anyMatch(v -> v != null && cmp(v, value) <= 0);
            case "like":
                return vs.stream().anyMatch(v -> like(v, value));
            case "not like":
                // A null field passes "not like" here because like gives false for null, whereas
                // in SQL NULL NOT LIKE a pattern is unknown and the row is left out.
                return vs.stream().noneMatch(v -> like(v, value));
            case "in": {
                List<Object> list = asList(value);
                return vs.stream().anyMatch(v -> list.stream().anyMatch(x -> eq(v, x)));
            }
            case "not in": {
                // As in SQL: a null in the list makes "not in" unknown for every row.
                List<Object> list = asList(value);
                return !list.contains(null) && vs.stream().noneMatch(v -> list.stream().anyMatch(x -> eq(v, x)));
            }
            case "is null":
                return vs.stream().allMatch(v -> v == null);
            case "is not null":
                return vs.stream().anyMatch(v -> v != null);
            default:
                throw new IllegalArgumentException("Unsupported filter operator '" + f.getCP() + "' in " + f);
        }
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object norm(Object o) {
        return o instanceof Character ? o.toString() : o;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && NUMBER.matcher(((String) o).trim()).matches()) {
            return new BigDecimal(((String) o).trim());
        }
        return null;
    }

    private static Boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            BigDecimal d = number(o);
            return d.signum() == 0 ? Boolean.FALSE : d.compareTo(BigDecimal.ONE) == 0 ? Boolean.TRUE : null;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equals("0") || s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            if (x != null && y != null) {
                return x.equals(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static Long millis(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return null;
    }

    /** Ordering for >, >=, <, <= on two non-null values. */
    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean like(Object v, Object pattern) {
        v = norm(v);
        pattern = norm(pattern);
        if (v == null || pattern == null) {
            return false;
        }
        String p = String.valueOf(pattern);
        if (p.indexOf('%') < 0 && p.indexOf('_') < 0) {
            return eq(v, pattern) || String.valueOf(v).equalsIgnoreCase(p);
        }
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%' || c == '_') {
                if (lit.length() > 0) {
                    re.append(Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                re.append(c == '%' ? ".*" : ".");
            } else {
                lit.append(c);
            }
        }
        if (lit.length() > 0) {
            re.append(Pattern.quote(lit.toString()));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(String.valueOf(v)).matches();
    }
}
