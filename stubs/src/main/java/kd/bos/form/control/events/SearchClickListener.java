// Stand-in for the platform's kd.bos.form.control.events.SearchClickListener: the listener of filter container searches (see README).
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}
