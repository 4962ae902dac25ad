// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a reference field's editor, whose F7 list
// the runner opens (verb f7) after the BeforeF7Select listeners ran (see README).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> f7Listeners() {
        return f7Listeners;
    }
}
