// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: the stored parameters of an app (what its parameter form saved), here the data file's settings "appParam" by app id (see README).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The app's parameter values by field key (a copy); empty when none are stored. */
    public static Map<String, Object> loadAppParameterFromCache(String appId) {
        JSONObject all = Store.get().settings.getJSONObject("appParam");
        JSONObject app = all == null ? null : all.getJSONObject(appId);
        return app == null ? new HashMap<>() : new HashMap<>(app);
    }
}
