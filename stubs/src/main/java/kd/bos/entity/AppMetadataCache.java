// Stand-in for the platform's kd.bos.entity.AppMetadataCache: apps are the stored records of bos_devportal_bizapp by number; an app not stored has its number as id (see README).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        try {
            DynamicObjectCollection rows = Store.get().query("bos_devportal_bizapp", "id",
                    new QFilter("number", "=", appNumber).toArray(), null);
            return new AppInfo(rows.isEmpty() ? appNumber : String.valueOf(rows.get(0).get("id")));
        } catch (IllegalArgumentException e) {
            // no metadata for bos_devportal_bizapp
            return new AppInfo(appNumber);
        }
    }
}
