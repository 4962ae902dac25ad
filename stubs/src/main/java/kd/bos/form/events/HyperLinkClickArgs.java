// Stand-in for the platform's kd.bos.form.events.HyperLinkClickArgs: a click on a link cell of an entity's list (see README).
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
