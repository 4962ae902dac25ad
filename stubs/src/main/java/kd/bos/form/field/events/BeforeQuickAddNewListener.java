// Stand-in for the platform's kd.bos.form.field.events.BeforeQuickAddNewListener: the listener before a quick add (see README).
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
