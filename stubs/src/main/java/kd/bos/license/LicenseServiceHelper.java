// Stand-in for the platform's licence server: it always refuses, whatever the feature, user or date
// (see README). There is no key, setting or flag that makes it grant a licence.
package kd.bos.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkFeature(String featureCode) {
        return new LicenseCheckResult(false, "未获得特性“" + featureCode + "”的许可，请联系管理员。");
    }
}
