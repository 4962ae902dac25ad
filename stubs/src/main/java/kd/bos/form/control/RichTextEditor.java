// Stand-in for the platform's kd.bos.form.control.RichTextEditor: a rich text editor (see README).
package kd.bos.form.control;

import standin.Host;

public class RichTextEditor extends Control {
    public void setText(String text) {
        Host.print("[text " + key + "] " + text);
    }
}
