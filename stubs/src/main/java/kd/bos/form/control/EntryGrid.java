// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry (see README).
package kd.bos.form.control;

import java.util.Map;
import standin.Host;

public class EntryGrid extends AbstractGrid {
    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        Host.print("[style " + this.key + "[" + row + "]] " + key + " " + properties);
    }
}
