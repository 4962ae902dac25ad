// Stand-in for the platform's kd.bos.form.control.Image: an image; its URL is printed, and the runner's upload verb sends it files (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import standin.Host;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void setUrl(String url) {
        Host.print("[image " + key + "] " + url);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files (runner verb upload). */
    public void upload(Object[] urls) {
        new ArrayList<>(uploadListeners).forEach(l -> l.upload(new UploadEvent(this, urls)));
    }
}
