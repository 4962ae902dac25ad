// Stand-in for the platform's kd.bos.filter.FilterContainer: a search box whose text becomes fast
// filters (a like on each of the control's "fast" fields, joined by or) (see README).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public void setBillFormId(String billFormId) {
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    /**
     * The user searches (runner verb search): words field=value are filters on single fields, the rest is
     * the fast search text; an empty text gives no fast filters.
     */
    public void search(String input) {
        List<QFilter> fields = new ArrayList<>();
        StringBuilder words = new StringBuilder();
        for (String word : input.trim().split("\\s+")) {
            if (word.matches("\\w+=.*")) {
                fields.add(new QFilter(word.substring(0, word.indexOf('=')), "=", word.substring(word.indexOf('=') + 1)));
            } else {
                words.append(words.length() == 0 ? "" : " ").append(word);
            }
        }
        String text = words.toString();
        List<QFilter> fast = new ArrayList<>();
        if (!text.isEmpty()) {
            QFilter filter = null;
            for (Object field : view.meta().control(key).getJSONArray("fast")) {
                QFilter like = new QFilter((String) field, "like", "%" + text + "%");
                filter = filter == null ? like : filter.or(like);
            }
            fast.add(filter);
        }
        new ArrayList<>(searchListeners).forEach(l -> l.click(new SearchClickEvent(this, fast, fields)));
    }
}
