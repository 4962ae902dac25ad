// Stand-in for the platform's kd.bos.form.MessageBoxResult: the answer to a confirm box (see README).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;

    public int getValue() {
        return ordinal();
    }
}
