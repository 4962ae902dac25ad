// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: full records loaded from the stand-in store, the "cache" variants read the same store (see README).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;
import standin.Values;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        // The fields argument is ignored here, so each record comes back whole, unlike the
        // platform, which loads only the listed properties.
        return Store.get().loadAll(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The stored records of the given pks, in pk order; absent pks are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        // This ignores fields and returns the full stored record, unlike the platform, which fills
        // only the selected properties.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().loadAll(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** The stored records of the given pks keyed by their pk (a Long). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, entity);
            if (obj != null) {
                out.put(obj.getPkValue(), obj);
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        Store.get().loadAll(entity, filters, null).forEach(obj -> out.put(obj.getPkValue(), obj));
        return out;
    }

    /** Replaces the references (basedata fields) of the objects by their stored records. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object o : objs) {
            DynamicObject obj = (DynamicObject) o;
            for (DynamicProperty p : type.getProperties()) {
                if ("basedata".equals(p.getKind()) && obj.get(p.getName()) != null) {
                    Long pk = Values.toLong(obj.get(p.getName()));
                    obj.set(p.getName(), Store.get().load(p.getRefEntity(), pk));
                }
            }
        }
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.get(entity).type);
    }
}
