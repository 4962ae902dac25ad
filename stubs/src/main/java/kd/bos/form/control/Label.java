// Stand-in for the platform's kd.bos.form.control.Label: its text is printed when set (see README).
package kd.bos.form.control;

import standin.Host;

public class Label extends Control {
    public void setText(String text) {
        Host.print("[label " + key + "] " + text);
    }
}
