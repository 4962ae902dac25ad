// Stand-in for the platform's kd.bos.form.control.IFrame: an iframe: its page is the client, so its source and the messages posted to it are printed (see README).
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;
import kd.bos.entity.IFrameMessage;
import standin.Host;

public class IFrame extends Control {
    public void setSrc(String src) {
        Host.print("[iframe " + key + "] " + src);
    }

    public void postMessage(IFrameMessage message) {
        Host.print("[post " + key + "] " + message.getType() + " " + JSON.toJSONString(message.getContent()));
    }
}
