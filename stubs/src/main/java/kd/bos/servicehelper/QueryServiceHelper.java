// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: plain queries on the stand-in store (see README).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.MemDataSet;
import standin.Store;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.get().query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.get().query(entity, fields, filters, orderBy);
    }

    /** The first top rows of the ordered query. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        DynamicObjectCollection rows = Store.get().query(entity, fields, filters, orderBy);
        return new DynamicObjectCollection(rows.getDynamicObjectType(), rows.subList(0, Math.min(top, rows.size())));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        DynamicObjectCollection rows = Store.get().query(entity, fields, filters, orderBy);
        String[] names = rows.getDynamicObjectType().getProperties().stream()
                .map(p -> p.getName()).toArray(String[]::new);
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            data.add(values);
        }
        return new MemDataSet(names, data);
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.get().query(entity, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().query(entity, "id", filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && Store.get().load(entity, pk) != null;
    }
}
