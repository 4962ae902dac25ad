// Stand-in for the platform's DataSet implementation: an in-memory kd.bos.algo.DataSet (see README).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            this.rows.add(r.length == fieldNames.length ? r : Arrays.copyOf(r, fieldNames.length));
        }
    }

    // ---- basic access ----

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }

    @Override
    public DataSet copy() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            out.add(r.clone());
        }
        return new MemDataSet(meta.getFieldNames(), out);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    private int index(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown field: " + field);
        }
        return i;
    }

    private static int index(RowMeta m, String field) {
        int i = m.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown field: " + field);
        }
        return i;
    }

    // ---- aggregates ----

    @Override
    public int count(String field, boolean distinct) {
        int idx = index(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[idx] != null && (!distinct || seen.add(norm(r[idx])))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new Grouping(keys.clone());
    }

    private class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            index(field);
            sums.add(field);
            return this;
        }

        @Override
        public DataSet finish() {
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = index(keys[i]);
            }
            int[] sumIdx = new int[sums.size()];
            for (int i = 0; i < sumIdx.length; i++) {
                sumIdx[i] = index(sums.get(i));
            }
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                groups.computeIfAbsent(normKey(r, keyIdx), k -> new ArrayList<>()).add(r);
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] o = new Object[keyIdx.length + sumIdx.length];
                for (int i = 0; i < keyIdx.length; i++) {
                    o[i] = g.get(0)[keyIdx[i]];
                }
                for (int j = 0; j < sumIdx.length; j++) {
                    o[keyIdx.length + j] = sumOf(g, sumIdx[j]);
                }
                out.add(o);
            }
            String[] names = new String[keyIdx.length + sumIdx.length];
            System.arraycopy(keys, 0, names, 0, keys.length);
            for (int j = 0; j < sumIdx.length; j++) {
                names[keys.length + j] = sums.get(j);
            }
            return new MemDataSet(names, out);
        }
    }

    private static Object sumOf(List<Object[]> group, int idx) {
        BigDecimal total = null;
        boolean decimal = false;
        for (Object[] r : group) {
            Object v = r[idx];
            if (v == null) {
                continue;
            }
            if (!(v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)) {
                decimal = true;
            }
            BigDecimal d = toBigDecimal(v);
            total = total == null ? d : total.add(d);
        }
        if (total == null) {
            return null;
        }
        return decimal ? total : (Object) total.longValue();
    }

    // ---- joins ----

    @Override
    public JoinDataSet join(DataSet other) {
        return new Joining(other, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Joining(other, true);
    }

    private class Joining implements JoinDataSet {
        private final DataSet right;
        private final boolean left;
        private final List<String> leftOn = new ArrayList<>();
        private final List<String> rightOn = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Joining(DataSet right, boolean left) {
            this.right = right;
            this.left = left;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftOn.add(leftField);
            rightOn.add(rightField);
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields.clone();
            this.rightFields = rightFields.clone();
            return this;
        }

        @Override
        public DataSet finish() {
            if (leftOn.isEmpty()) {
                throw new IllegalStateException("join without on(...)");
            }
            RowMeta rm = right.getRowMeta();
            String[] lf = leftFields;
            String[] rf = rightFields;
            if (lf == null) {
                lf = meta.getFieldNames();
                List<String> extra = new ArrayList<>();
                for (String n : rm.getFieldNames()) {
                    if (meta.getFieldIndex(n) < 0) {
                        extra.add(n);
                    }
                }
                rf = extra.toArray(new String[0]);
            }
            int[] lSel = new int[lf.length];
            for (int i = 0; i < lf.length; i++) {
                lSel[i] = index(lf[i]);
            }
            int[] rSel = new int[rf.length];
            for (int i = 0; i < rf.length; i++) {
                rSel[i] = index(rm, rf[i]);
            }
            int[] lKey = new int[leftOn.size()];
            int[] rKey = new int[rightOn.size()];
            for (int i = 0; i < lKey.length; i++) {
                lKey[i] = index(leftOn.get(i));
                rKey[i] = index(rm, rightOn.get(i));
            }
            int rWidth = rm.getFieldCount();
            Map<List<Object>, List<Object[]>> index = new LinkedHashMap<>();
            for (Row row : right) {
                Object[] rv = new Object[rWidth];
                for (int i = 0; i < rWidth; i++) {
                    rv[i] = row.get(i);
                }
                List<Object> key = normKey(rv, rKey);
                if (!key.contains(null)) {
                    index.computeIfAbsent(key, k -> new ArrayList<>()).add(rv);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] lv : rows) {
                List<Object> key = normKey(lv, lKey);
                List<Object[]> matches = key.contains(null) ? null : index.get(key);
                if (matches == null || matches.isEmpty()) {
                    if (left) {
                        out.add(combine(lv, lSel, null, rSel));
                    }
                } else {
                    for (Object[] rv : matches) {
                        out.add(combine(lv, lSel, rv, rSel));
                    }
                }
            }
            String[] names = new String[lf.length + rf.length];
            System.arraycopy(lf, 0, names, 0, lf.length);
            System.arraycopy(rf, 0, names, lf.length, rf.length);
            return new MemDataSet(names, out);
        }
    }

    private static Object[] combine(Object[] lv, int[] lSel, Object[] rv, int[] rSel) {
        Object[] o = new Object[lSel.length + rSel.length];
        for (int i = 0; i < lSel.length; i++) {
            o[i] = lv[lSel[i]];
        }
        if (rv != null) {
            for (int i = 0; i < rSel.length; i++) {
                o[lSel.length + i] = rv[rSel[i]];
            }
        }
        return o;
    }

    // ---- ordering / slicing ----

    @Override
    public DataSet orderBy(String[] specs) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String spec : specs) {
            String[] parts = spec.trim().split("\\s+");
            int idx = index(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Values.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new MemDataSet(meta.getFieldNames(), out);
    }

    @Override
    public DataSet top(int n) {
        return limit(0, n);
    }

    @Override
    public DataSet limit(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(length, 0), rows.size());
        return new MemDataSet(meta.getFieldNames(), new ArrayList<>(rows.subList(from, to)));
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(normKey(r, all))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta.getFieldNames(), out);
    }

    // ---- derived columns ----

    @Override
    public DataSet addField(String expression, String alias) {
        Function<Object[], Object> expr = new ExprParser(expression, meta).parse();
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
        names[names.length - 1] = alias;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, names.length);
            o[names.length - 1] = expr.apply(r);
            out.add(o);
        }
        return new MemDataSet(names, out);
    }

    @Override
    public DataSet map(MapFunction fn) {
        String[] names = fn.getResultRowMeta().getFieldNames();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            out.add(fn.map(new MemRow(meta, r)));
        }
        return new MemDataSet(names, out);
    }

    /** Parser for: field | literal | true/false/null | case when COND then EXPR ... [else EXPR] end. */
    private static final class ExprParser {
        private final List<String> tokens = new ArrayList<>();
        private final RowMeta meta;
        private final String source;
        private int pos;

        ExprParser(String source, RowMeta meta) {
            this.source = source;
            this.meta = meta;
            int i = 0;
            int n = source.length();
            while (i < n) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < n) {
                        if (source.charAt(i) == '\'') {
                            if (i + 1 < n && source.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(source.charAt(i++));
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_'
                            || source.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(source.substring(s, i));
                } else if (i + 1 < n && (source.startsWith("!=", i) || source.startsWith("<>", i)
                        || source.startsWith(">=", i) || source.startsWith("<=", i))) {
                    tokens.add(source.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        Function<Object[], Object> parse() {
            Function<Object[], Object> e = expr();
            if (pos < tokens.size()) {
                throw error();
            }
            return e;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Unsupported expression: " + source);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String kw) {
            if (peek().equalsIgnoreCase(kw)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String kw) {
            if (!accept(kw)) {
                throw error();
            }
        }

        private Function<Object[], Object> expr() {
            if (!accept("case")) {
                return operand();
            }
            List<Predicate<Object[]>> conds = new ArrayList<>();
            List<Function<Object[], Object>> vals = new ArrayList<>();
            while (accept("when")) {
                conds.add(or());
                expect("then");
                vals.add(expr());
            }
            if (conds.isEmpty()) {
                throw error();
            }
            Function<Object[], Object> otherwise = accept("else") ? expr() : r -> null;
            expect("end");
            return r -> {
                for (int i = 0; i < conds.size(); i++) {
                    if (conds.get(i).test(r)) {
                        return vals.get(i).apply(r);
                    }
                }
                return otherwise.apply(r);
            };
        }

        private Predicate<Object[]> or() {
            Predicate<Object[]> p = and();
            while (accept("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Object[]> and() {
            Predicate<Object[]> p = comparison();
            while (accept("and")) {
                p = p.and(comparison());
            }
            return p;
        }

        private Predicate<Object[]> comparison() {
            if (accept("(")) {
                Predicate<Object[]> p = or();
                expect(")");
                return p;
            }
            Function<Object[], Object> a = operand();
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return not ? r -> a.apply(r) != null : r -> a.apply(r) == null;
            }
            String op = peek();
            pos++;
            Function<Object[], Object> b = operand();
            switch (op) {
                case "=":
                    return r -> test(a.apply(r), b.apply(r), c -> c == 0);
                case "!=":
                case "<>":
                    return r -> test(a.apply(r), b.apply(r), c -> c != 0);
                case ">":
                    return r -> test(a.apply(r), b.apply(r), c -> c > 0);
                case ">=":
                    return r -> test(a.apply(r), b.apply(r), c -> c >= 0);
                case "<":
                    return r -> test(a.apply(r), b.apply(r), c -> c < 0);
                case "<=":
                    return r -> test(a.apply(r), b.apply(r), c -> c <= 0);
                default:
                    throw error();
            }
        }

        private static boolean test(Object a, Object b, Predicate<Integer> ok) {
            Integer c = compareForCondition(a, b);
            return c != null && ok.test(c);
        }

        private Function<Object[], Object> operand() {
            String t = peek();
            pos++;
            if (t.isEmpty()) {
                throw error();
            }
            boolean negative = false;
            if (t.equals("-")) {
                negative = true;
                t = peek();
                pos++;
            }
            if (t.startsWith("'")) {
                String s = t.substring(1);
                return r -> s;
            }
            if (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.')) {
                String num = negative ? "-" + t : t;
                Object v;
                if (num.contains(".")) {
                    v = new BigDecimal(num);
                } else {
                    long l = Long.parseLong(num);
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                return r -> v;
            }
            if (negative) {
                throw error();
            }
            if (t.equalsIgnoreCase("true")) {
                return r -> Boolean.TRUE;
            }
            if (t.equalsIgnoreCase("false")) {
                return r -> Boolean.FALSE;
            }
            if (t.equalsIgnoreCase("null")) {
                return r -> null;
            }
            int idx = index(meta, t);
            return r -> r[idx];
        }
    }

    /** Comparison used by conditions: null if either side is null or values are not comparable. */
    private static Integer compareForCondition(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBooleanOrNull(a);
            Boolean y = toBooleanOrNull(b);
            return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return Values.compare(a, b);
    }

    private static Boolean toBooleanOrNull(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (s.equals("1") || s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equals("0") || s.equalsIgnoreCase("false")) {
            return false;
        }
        return null;
    }

    // ---- value helpers ----

    /** Normalizes a value so that equal numbers of different types are equal map keys. */
    private static Object norm(Object v) {
        if (v instanceof Number) {
            if ((v instanceof Double && !Double.isFinite((Double) v))
                    || (v instanceof Float && !Float.isFinite((Float) v))) {
                return v;
            }
            return toBigDecimal(v).stripTrailingZeros();
        }
        return v;
    }

    private static List<Object> normKey(Object[] r, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            key.add(norm(r[i]));
        }
        return key;
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return Values.toDecimal(v);
    }

    /** Row view over one value array. */
    private static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[index(meta, field)];
        }

        @Override
        public String getString(String field) {
            return getString(index(meta, field));
        }

        @Override
        public Long getLong(String field) {
            return getLong(index(meta, field));
        }

        @Override
        public Integer getInteger(String field) {
            return getInteger(index(meta, field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return getBigDecimal(index(meta, field));
        }

        @Override
        public String getString(int index) {
            Object v = values[index];
            if (v == null) {
                return null;
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }

        @Override
        public Long getLong(int index) {
            Object v = values[index];
            if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
                return null;
            }
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            return v instanceof Number ? ((Number) v).longValue() : toBigDecimal(v).longValue();
        }

        @Override
        public Integer getInteger(int index) {
            Long l = getLong(index);
            return l == null ? null : l.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            Object v = values[index];
            if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
                return null;
            }
            return toBigDecimal(v);
        }
    }
}
