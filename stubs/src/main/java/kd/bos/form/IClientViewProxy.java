// Stand-in for the platform's kd.bos.form.IClientViewProxy: the queue of actions sent to the browser; each action is printed (see README).
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import standin.Host;

public class IClientViewProxy {
    public void addAction(String action, Object param) {
        Host.print("[client] " + action + " " + JSON.toJSONString(param));
    }
}
