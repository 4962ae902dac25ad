// Stand-in for the platform's kd.bos.form.field.events.BeforeF7SelectEvent: the event before an F7 list opens (see README).
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final ListShowParameter formShowParameter;
    private boolean cancel;

    /**
     * Ignores row and has no getRow, unlike the platform class, which keeps it for getRow.
     */
    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        formShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
