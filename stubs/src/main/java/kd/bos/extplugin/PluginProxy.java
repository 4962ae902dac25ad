// Stand-in for the platform's kd.bos.extplugin.PluginProxy: calls the plug-ins registered on an extension point; none are registered here, so nothing is called (see README).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;
    private final String extPointName;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(Class<T> type, String extPointName) {
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type, extPointName);
    }

    /** Calls the replacing plug-ins of the extension point and returns their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
