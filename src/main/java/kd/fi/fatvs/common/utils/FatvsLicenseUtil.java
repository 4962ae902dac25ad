package kd.fi.fatvs.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;

/**
 * 数字员工许可校验：向许可服务校验特性许可。
 */
public final class FatvsLicenseUtil {

    private FatvsLicenseUtil() {
    }

    /**
     * Checks a feature licence before a form opens; without it the open is cancelled with the licence
     * server's message.
     */
    public static boolean checkFeatureLicense(String featureCode, PreOpenFormEventArgs e) {
        LicenseCheckResult result = LicenseServiceHelper.checkFeature(featureCode);
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
        return result.getHasLicense();
    }

    /**
     * Checks a feature licence before something new is created; without it the user gets the licence
     * server's message and false.
     */
    public static boolean checkLicense4New(String featureCode, IFormView view) {
        LicenseCheckResult result = LicenseServiceHelper.checkFeature(featureCode);
        if (!result.getHasLicense()) {
            view.showTipNotification(result.getMsg());
        }
        return result.getHasLicense();
    }
}
