// Stand-in for the platform's kd.bos.form.field.events.BeforeQuickAddNewEvent: the event before a reference field's quick add opens its form (see README).
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {
    private final FormShowParameter showParameter;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
