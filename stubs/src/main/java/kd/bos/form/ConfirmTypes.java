// Stand-in for the platform's kd.bos.form.ConfirmTypes: the kind of a confirm box (see README).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
