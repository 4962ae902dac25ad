// Stand-in for the platform's kd.bos.form.events.HyperLinkClickListener: the listener of link clicks (see README).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
