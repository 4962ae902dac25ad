// Stand-in for the platform's kd.bos.form.control.events.TabSelectListener: the listener of tab selection (see README).
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
