// Stand-in for the platform's kd.bos.orm.ORM: queries on the stand-in store as in-memory DataSets (see README).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
    }

    /** The rows of a DataSet as plain objects, one raw property per field. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, "raw", null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Row row : dataSet) {
            DynamicObject obj = rows.addNew();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
        }
        return rows;
    }
}
