// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry, with its row
// selection and row click listeners (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import standin.Host;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        Host.print("[select " + key + "] rows " + Arrays.toString(rows));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user clicks a row (runner verb row): the row becomes the selection. */
    public void rowClick(int row) {
        selectRows = new int[] {row};
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
