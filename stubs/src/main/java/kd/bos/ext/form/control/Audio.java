// Stand-in for the platform's kd.bos.ext.form.control.Audio: an audio player; its source and play state are printed (see README).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import standin.Host;

public class Audio extends Control {
    public void setSrc(String src) {
        Host.print("[audio " + key + "] " + src);
    }

    public void play() {
        Host.print("[audio " + key + "] play");
    }

    public void pause() {
        Host.print("[audio " + key + "] pause");
    }

    public void release() {
        Host.print("[audio " + key + "] release");
    }
}
