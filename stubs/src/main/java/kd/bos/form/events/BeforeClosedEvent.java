// Stand-in for the platform's kd.bos.form.events.BeforeClosedEvent: the event before a form closes (see README).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
