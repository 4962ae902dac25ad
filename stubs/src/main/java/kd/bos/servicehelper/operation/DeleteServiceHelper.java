// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes records from the stand-in store with Store.delete (see README).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the records matching the filters; returns how many were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        Object[] pks = Store.get().query(entity, "id", filters, null).stream().map(r -> r.get("id")).distinct()
                .toArray();
        return deletePks(entity, pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return deletePks(type.getName(), pks);
    }

    private static int deletePks(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.get().delete(entity, pk) ? 1 : 0;
        }
        return count;
    }
}
