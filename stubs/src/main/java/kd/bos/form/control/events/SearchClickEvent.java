// Stand-in for the platform's kd.bos.form.control.events.SearchClickEvent: a search in a filter container (see README).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<QFilter> fastQFilters) {
        super(source);
        this.fastQFilters = fastQFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
