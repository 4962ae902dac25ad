// Stand-in for the platform's kd.bos.form.control.ProgressBar: a progress bar: while started, the runner's tick verb sends it progress events until it stops (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import standin.Host;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        Host.print("[progress " + key + "] " + percent + "%");
    }

    public void start() {
        running = true;
        Host.print("[progress " + key + "] started");
    }

    public void stop() {
        running = false;
        Host.print("[progress " + key + "] stopped");
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick of the running bar (runner verb tick). */
    public void tick() {
        ProgressEvent e = new ProgressEvent(this, 0);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(e));
        Host.print("[progress " + key + "] " + e.getProgress() + "%");
    }
}
