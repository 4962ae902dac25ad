/*
 * Checks whether a Java plugin class can be loaded and instantiated through the context class
 * loader, logging the reason and returning false on any failure.
 */
package kd.fi.fatvs.business.urge.helper;

import java.lang.reflect.Modifier;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 插件类的校验。
 */
public final class VerifyPluginHelper {

    /** 插件类型：Java 类。 */
    private static final int TYPE_JAVA = 1;

    private static final Log log = LogFactory.getLog(VerifyPluginHelper.class);

    private VerifyPluginHelper() {
    }

    /**
     * 插件能否在该应用下加载运行：Java 插件类须能加载，且能以无参构造创建实例。
     */
    public static boolean isPluginValid(String pluginClassPath, int type, String bizAppNumber) {
        // Only the Java type with a non-blank class path goes on to loading; any other type is
        // rejected outright.
        if (type != TYPE_JAVA || StringUtils.isBlank(pluginClassPath)) {
            return false;
        }
        try {
            // Loading with initialize set to true runs the class's static initializers;
            // bizAppNumber is used only in the log message.
            Class<?> pluginClass = Class.forName(pluginClassPath, true, Thread.currentThread().getContextClassLoader());
            if (pluginClass.isInterface() || Modifier.isAbstract(pluginClass.getModifiers())) {
                return false;
            }
            // The no-arg constructor may have any access, but one that cannot be called throws
            // into the catch; the created instance is discarded.
            pluginClass.getDeclaredConstructor().newInstance();
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            log.warn(String.format("plugin %s of app %s is not valid: %s", pluginClassPath, bizAppNumber, e));
            return false;
        }
    }
}
