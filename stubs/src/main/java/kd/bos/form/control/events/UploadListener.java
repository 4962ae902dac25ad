// Stand-in for the platform's kd.bos.form.control.events.UploadListener: the listener of uploads (see README).
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent e) {
    }
}
