// Stand-in for the platform's kd.bos.form.control.events.SearchEnterListener: the listener of a search box (see README).
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
