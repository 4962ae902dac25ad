// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataRefrenceHelper: looks for references in the stand-in store (Store.isReferenced) (see README).
package kd.bos.servicehelper.basedata;

import standin.Store;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    /** Whether some stored record refers to the record pk of entity. */
    public static boolean isRefrenced(String entity, Object pk) {
        return Store.get().isReferenced(entity, pk);
    }
}
