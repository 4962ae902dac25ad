// Stand-in for the platform's kd.bos.list.events.BeforeShowBillFormEvent: the event before a list opens a record's form (see README).
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
