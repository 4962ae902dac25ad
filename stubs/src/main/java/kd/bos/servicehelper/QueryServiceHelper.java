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
}
