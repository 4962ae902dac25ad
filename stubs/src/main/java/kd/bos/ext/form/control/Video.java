// Stand-in for the platform's kd.bos.ext.form.control.Video: a video player; its source and play state are printed (see README).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import standin.Host;

public class Video extends Control {
    public void setSrc(String src) {
        Host.print("[video " + key + "] " + src);
    }

    public void play() {
        Host.print("[video " + key + "] play");
    }
}
