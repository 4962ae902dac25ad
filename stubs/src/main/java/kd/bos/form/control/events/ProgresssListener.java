// Stand-in for the platform's kd.bos.form.control.events.ProgresssListener: the listener of progress bar ticks (see README).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
