// Stand-in for the platform's kd.bos.form.events.SetFilterListener: the listener of SetFilterEvent (see README).
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
