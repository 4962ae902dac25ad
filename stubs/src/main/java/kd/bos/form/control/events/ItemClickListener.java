// Stand-in for the platform's kd.bos.form.control.events.ItemClickListener: the listener of toolbar item clicks (see README).
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
