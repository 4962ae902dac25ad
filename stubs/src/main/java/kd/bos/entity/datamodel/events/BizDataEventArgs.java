// Stand-in for the platform's kd.bos.entity.datamodel.events.BizDataEventArgs: the event in which a form creates its new data (see README).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
