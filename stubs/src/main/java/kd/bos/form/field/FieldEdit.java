// Stand-in for the platform's kd.bos.form.field.FieldEdit: a field's editor; a mandatory flag set on it counts on save (see README).
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.Host;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        view.mustInput.put(key, mustInput);
        Host.print("[must input] " + key + " = " + mustInput);
    }
}
