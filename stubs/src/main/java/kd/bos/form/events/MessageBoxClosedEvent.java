// Stand-in for the platform's kd.bos.form.events.MessageBoxClosedEvent: the answer to a confirm box (see README).
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public void setCustomVaule(String customVaule) {
        this.customVaule = customVaule;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
