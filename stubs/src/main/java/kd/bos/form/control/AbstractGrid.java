// Stand-in for the platform's kd.bos.form.control.AbstractGrid: the grid of an entry, with its row selection, row click, select-rows and link listeners (runner verbs row, hyperlink) (see README).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import standin.Host;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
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

    public EntryState getEntryState() {
        return new EntryState();
    }

    public class EntryState {
        public int[] getSelectedRows() {
            return getSelectRows();
        }
    }

    /** The user clicks a row (runner verb row): it becomes the selection. */
    public void rowClick(int row) {
        selectRows = new int[] {row};
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
        List<Integer> rows = List.of(row);
        new ArrayList<>(selectRowsListeners).forEach(l -> l.selectRowsChange(new SelectRowsEvent(this, rows)));
    }

    /** The user clicks the link in a cell (runner verb hyperlink): the row gets the focus first. */
    public void hyperlink(String field, int row) {
        if (selectRows.length != 1 || selectRows[0] != row) {
            selectRows = new int[] {row};
            List<Integer> rows = List.of(row);
            new ArrayList<>(selectRowsListeners).forEach(l -> l.selectRowsChange(new SelectRowsEvent(this, rows)));
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        new ArrayList<>(linkListeners).forEach(l -> l.hyperLinkClick(e));
    }
}
