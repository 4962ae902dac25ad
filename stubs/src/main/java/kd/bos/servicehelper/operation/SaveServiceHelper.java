// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes records into the stand-in store with Store.save, new ones get a pk (see README).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Stores the objects and returns them, now with their pks. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.get().save(obj);
    }
}
