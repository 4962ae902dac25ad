// Stand-in for the platform's kd.bos.form.control.events.ClickListener: the listener of button clicks (see README).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
