// Stand-in for the platform's query filter kd.bos.orm.query.QFilter (see README).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One comparison "property cp value" followed by and/or nests, evaluated left to right
 * with "and" binding tighter than "or". A nested filter is a parenthesized unit.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    /** Parses comparisons joined by and/or (and binds tighter), with optional parentheses; "?" takes the next param. */
    public static QFilter of(String expression, Object... params) {
        Parser p = new Parser(expression, params == null ? new Object[0] : params);
        QFilter f = p.expr();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.tokens.get(p.pos) + "' in filter: " + expression);
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String c = cp == null ? "" : cp.trim().toLowerCase(Locale.ROOT);
        sb.append(property).append(' ').append(cp);
        if (!c.equals("is null") && !c.equals("is not null")) {
            sb.append(' ').append(format(value));
        }
        for (Nest n : nests) {
            String s = n.filter.toString();
            sb.append(' ').append(n.op).append(' ');
            sb.append(n.filter.nests.isEmpty() ? s : "(" + s + ")");
        }
        return sb.toString();
    }

    private static String format(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof String || v instanceof Character) {
            return "'" + v.toString().replace("'", "''") + "'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        List<Object> items = null;
        if (v instanceof Collection) {
            items = new ArrayList<>((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(Array.get(v, i));
            }
        }
        if (items != null) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(format(items.get(i)));
            }
            return sb.append(')').toString();
        }
        return String.valueOf(v);
    }

    private static final class Parser {
        final String text;
        final Object[] params;
        final List<String> tokens = new ArrayList<>();
        int pos;
        int param;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("Unterminated string in filter: " + text);
                        }
                        char d = text.charAt(i++);
                        if (d == '\'') {
                            if (i < n && text.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    tokens.add(sb.toString());
                } else if ("(),?".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if (two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                        tokens.add(two);
                        i += 2;
                    } else if (c == '!') {
                        throw new IllegalArgumentException("Unexpected '!' in filter: " + text);
                    } else {
                        tokens.add(String.valueOf(c));
                        i++;
                    }
                } else {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_.$-".indexOf(text.charAt(i)) >= 0)) {
                        i++;
                    }
                    if (s == i) {
                        throw new IllegalArgumentException("Unexpected '" + c + "' in filter: " + text);
                    }
                    tokens.add(text.substring(s, i));
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean peekWord(String w) {
            return w.equalsIgnoreCase(peek());
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of filter: " + text);
            }
            return tokens.get(pos++);
        }

        private void expect(String w) {
            String t = next();
            if (!w.equalsIgnoreCase(t)) {
                throw new IllegalArgumentException("Expected '" + w + "' but got '" + t + "' in filter: " + text);
            }
        }

        QFilter expr() {
            List<String> ops = new ArrayList<>();
            List<QFilter> terms = new ArrayList<>();
            terms.add(term());
            while (peekWord("and") || peekWord("or")) {
                ops.add(next().toLowerCase(Locale.ROOT));
                terms.add(term());
            }
            QFilter head = terms.get(0);
            if (terms.size() > 1 && !head.nests.isEmpty()) {
                head = new QFilter("1", "=", 1L).and(head);
            }
            for (int i = 0; i < ops.size(); i++) {
                if (ops.get(i).equals("and")) {
                    head.and(terms.get(i + 1));
                } else {
                    head.or(terms.get(i + 1));
                }
            }
            return head;
        }

        private QFilter term() {
            if ("(".equals(peek())) {
                next();
                QFilter f = expr();
                expect(")");
                return f;
            }
            String left = next();
            if (left.startsWith("'") || "?".equals(left) || ")".equals(left) || ",".equals(left)) {
                throw new IllegalArgumentException("Expected a field before '" + left + "' in filter: " + text);
            }
            String op = next().toLowerCase(Locale.ROOT);
            switch (op) {
                case "=": case "!=": case "<>": case ">": case ">=": case "<": case "<=": case "like":
                    return new QFilter(left, op, value());
                case "in":
                    return new QFilter(left, "in", listValue());
                case "not":
                    String t = next().toLowerCase(Locale.ROOT);
                    if (t.equals("in")) {
                        return new QFilter(left, "not in", listValue());
                    }
                    if (t.equals("like")) {
                        return new QFilter(left, "not like", value());
                    }
                    throw new IllegalArgumentException("Unexpected 'not " + t + "' in filter: " + text);
                case "is":
                    if (peekWord("not")) {
                        next();
                        expect("null");
                        return new QFilter(left, "is not null", null);
                    }
                    expect("null");
                    return new QFilter(left, "is null", null);
                default:
                    throw new IllegalArgumentException("Unknown operator '" + op + "' in filter: " + text);
            }
        }

        private Object listValue() {
            if (!"(".equals(peek())) {
                return value();
            }
            next();
            List<Object> list = new ArrayList<>();
            if (!")".equals(peek())) {
                list.add(value());
                while (",".equals(peek())) {
                    next();
                    list.add(value());
                }
            }
            expect(")");
            return list;
        }

        private Object value() {
            String t = next();
            if (t.equals("?")) {
                if (param >= params.length) {
                    throw new IllegalArgumentException("Missing parameter for '?' in filter: " + text);
                }
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1);
            }
            if (t.equalsIgnoreCase("null")) {
                return null;
            }
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                return Boolean.valueOf(t);
            }
            if (t.matches("-?\\d+")) {
                return t.length() < 18 ? Long.valueOf(t) : new BigDecimal(t);
            }
            if (t.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(t);
            }
            throw new IllegalArgumentException("Unexpected value '" + t + "' in filter: " + text);
        }
    }
}
