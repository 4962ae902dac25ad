// Stand-in for the platform's kd.bos.entity.AppInfo: an app of the platform, as AppMetadataCache gives it (see README).
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
