// Stand-in for the platform's kd.bos.form.cardentry.CardEntry: an entry shown as cards; the client answers a
// card row selected from the server with the click on that card, and a disabled card (its row, or the row of
// a control that the metadata places in this entry) can't be clicked (see README).
package kd.bos.form.cardentry;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import standin.Host;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        Host.print("[visible " + key + "[" + row + "]] " + String.join(", ", keys) + " = " + visible);
    }

    @Override
    public void selectRows(int[] rows) {
        super.selectRows(rows);
        if (rows.length == 1 && rows[0] >= 0 && rows[0] < view.getModel().getEntryRowCount(key)) {
            rowClick(rows[0]);
        }
    }

    @Override
    public void rowClick(int row) {
        if (view.isDisabled(key, row) || view.meta().controls().entrySet().stream().anyMatch(c ->
                key.equals(((JSONObject) c.getValue()).getString("entry")) && view.isDisabled(c.getKey(), row))) {
            Host.print("[disabled] " + key + "[" + row + "] can't be chosen");
            return;
        }
        super.rowClick(row);
    }
}
