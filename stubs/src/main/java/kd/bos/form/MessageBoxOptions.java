// Stand-in for the platform's kd.bos.form.MessageBoxOptions: the buttons of a confirm box (see README).
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel, YesNoCancel, OK
}
