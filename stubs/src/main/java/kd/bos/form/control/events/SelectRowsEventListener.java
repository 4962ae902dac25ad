// Stand-in for the platform's kd.bos.form.control.events.SelectRowsEventListener: the listener of row selection (see README).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent e);
}
