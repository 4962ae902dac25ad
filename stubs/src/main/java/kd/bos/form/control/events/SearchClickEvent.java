// Stand-in for the platform's kd.bos.form.control.events.SearchClickEvent: a search in a filter container (see README).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<QFilter> fastQFilters;
    private final List<QFilter> qFilters;

    public SearchClickEvent(Object source, List<QFilter> fastQFilters, List<QFilter> qFilters) {
        super(source);
        this.fastQFilters = fastQFilters;
        this.qFilters = qFilters;
    }

    /** The user's filter on one field, or null. */
    public QFilter getQFilter(String field) {
        return qFilters.stream().filter(f -> field.equals(f.getProperty())).findFirst().orElse(null);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
