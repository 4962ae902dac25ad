// Stand-in for the platform's kd.bos.form.cardentry.CardEntry: an entry shown as cards (see README).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import standin.Host;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        Host.print("[visible " + key + "[" + row + "]] " + String.join(", ", keys) + " = " + visible);
    }
}
