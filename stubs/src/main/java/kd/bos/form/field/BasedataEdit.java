// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a reference field's editor, whose F7 list
// the runner opens (verb f7) after the BeforeF7Select listeners ran (see README).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> quickAddListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> f7Listeners() {
        return f7Listeners;
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        quickAddListeners.add(listener);
    }

    public List<BeforeQuickAddNewListener> quickAddListeners() {
        return quickAddListeners;
    }
}
