// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: a service of another app answers what the data file's settings "dispatch" gives for the method name (see README).
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import standin.Store;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /** settings.dispatch[methodName]; a method not given there is a service that cannot be reached. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        JSONObject answers = Store.get().settings.getJSONObject("dispatch");
        if (answers == null || !answers.containsKey(methodName)) {
            throw new KDBizException(String.format("Service %s.%s of %s/%s is not reachable (no settings.dispatch.%s).",
                    serviceName, methodName, cloudId, appId, methodName));
        }
        return answers.get(methodName);
    }
}
