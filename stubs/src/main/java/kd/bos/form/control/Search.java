// Stand-in for the platform's kd.bos.form.control.Search: a search box (runner verb search) (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user searches for a text (runner verb search). */
    public void search(String text) {
        new ArrayList<>(enterListeners).forEach(l -> l.search(new SearchEnterEvent(this, text)));
    }
}
