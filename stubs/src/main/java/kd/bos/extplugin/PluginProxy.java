// Stand-in for the platform's kd.bos.extplugin.PluginProxy: calls the extension plug-ins registered on an extension
// point; they are the classes the data file's settings "extensions" list under the point's name (none by default).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(Class<T> type, String extPointName) {
        JSONObject registered = Store.get().settings.getJSONObject("extensions");
        if (registered == null || registered.getJSONArray(extPointName) == null) {
            return;
        }
        for (String cls : registered.getJSONArray(extPointName).toJavaList(String.class)) {
            try {
                plugins.add(type.cast(Class.forName(cls).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create extension " + cls, e);
            }
        }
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
