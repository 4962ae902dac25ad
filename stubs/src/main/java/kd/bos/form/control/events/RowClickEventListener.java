// Stand-in for the platform's kd.bos.form.control.events.RowClickEventListener: the listener of entry row clicks (see README).
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
