// Stand-in for the platform's kd.bos.db.DB: runs the SQL on a fresh H2 in-memory database holding copies of the stand-in store's tables that the SQL names (see README).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import standin.Meta;
import standin.Store;

/**
 * The route argument is ignored here, whereas the platform's DB.query runs the SQL on the database
 * that route selects. A table named in the SQL that has no entity metadata is skipped rather than
 * copied, so H2 then fails on the query.
 */
public final class DB {
    private static final AtomicLong NEXT = new AtomicLong();
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join)\\s+([A-Za-z_][A-Za-z0-9_]*)");

    private DB() {
    }

    /** Runs a query and hands its result set to the handler. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:standin" + NEXT.incrementAndGet())) {
            Set<String> tables = new LinkedHashSet<>();
            Matcher m = TABLE.matcher(sql);
            while (m.find()) {
                tables.add(m.group(1));
            }
            for (String table : tables) {
                copy(c, table);
            }
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(new ErrorCode("DBError", e.getMessage()));
        }
    }

    /** Creates table = the entity of that id, columns = its simple fields (references as pks, "fid" = id). */
    private static void copy(Connection c, String table) throws Exception {
        Meta meta;
        try {
            meta = Meta.get(table);
        } catch (IllegalArgumentException e) {
            return;
        }
        List<DynamicProperty> cols = new ArrayList<>();
        StringBuilder ddl = new StringBuilder("create table " + quote(table) + " (");
        for (DynamicProperty p : meta.type.getProperties()) {
            String type = sqlType(p.getKind());
            if (type != null) {
                ddl.append(cols.isEmpty() ? "" : ", ").append(quote(p.getName())).append(' ').append(type);
                cols.add(p);
            }
        }
        boolean addFid = meta.type.getProperty("fid") == null;
        ddl.append(addFid ? ", " + quote("fid") + " BIGINT" : "").append(')');
        try (Statement st = c.createStatement()) {
            st.execute(ddl.toString());
        }
        String fields = String.join(",", cols.stream().map(DynamicProperty::getName).toArray(String[]::new));
        String insert = "insert into " + quote(table) + " values (" + "?,".repeat(cols.size() + (addFid ? 1 : 0));
        try (PreparedStatement ps = c.prepareStatement(insert.substring(0, insert.length() - 1) + ")")) {
            for (DynamicObject row : Store.get().query(table, fields, null, null)) {
                for (int i = 0; i < cols.size(); i++) {
                    ps.setObject(i + 1, jdbcValue(cols.get(i).getKind(), row.get(cols.get(i).getName())));
                }
                if (addFid) {
                    ps.setObject(cols.size() + 1, row.get("id"));
                }
                ps.executeUpdate();
            }
        }
    }

    private static String quote(String name) {
        return '"' + name.toUpperCase(Locale.ROOT) + '"';
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "entry": case "mulbasedata":
                return null;
            case "int":
                return "INTEGER";
            case "long": case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    /** A value as a column holds it: a date as a timestamp, a multi-language text in the current language. */
    private static Object jdbcValue(String kind, Object v) {
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).get(Lang.get().name());
        }
        return v == null || !"VARCHAR".equals(sqlType(kind)) ? v : String.valueOf(v);
    }
}
