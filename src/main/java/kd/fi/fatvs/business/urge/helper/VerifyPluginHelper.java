package kd.fi.fatvs.business.urge.helper;

/**
 * 插件类的校验。
 */
public final class VerifyPluginHelper {

    private VerifyPluginHelper() {
    }

    /** 插件能否在该应用下加载运行。 */
    public static boolean isPluginValid(String pluginClassPath, int type, String bizAppNumber) {
        throw new UnsupportedOperationException("TODO");
    }
}
