// Stand-in for the platform's kd.bos.list.BillList: a list of stored records of one entity, filtered by
// its SetFilter listeners, with a selection and link cells; every refresh prints its rows (see README).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.Values;

public class BillList extends Control {
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focus;

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    /** The listed entity: the control's "entity" in the form metadata, else the list's bill form. */
    public String getEntityId() {
        JSONObject meta = view.meta().control(key);
        return meta != null && meta.getString("entity") != null ? meta.getString("entity")
                : ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
    }

    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        new ArrayList<>(filterListeners).forEach(l -> l.setFilter(e));
        rows = Store.get().loadAll(getEntityId(), filters.toArray(new QFilter[0]), "id");
        selected.removeIf(s -> rows.stream().noneMatch(r -> r.getPkValue().equals(s.getPrimaryKeyValue())));
        List<String> columns = columns();
        StringBuilder out = new StringBuilder("[list " + key + "] " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            out.append("\n  #").append(i).append(' ').append(columns.stream()
                    .map(c -> c + "=" + Values.show(row.get(c))).collect(Collectors.joining(" | ")));
        }
        Host.print(out.toString());
    }

    private List<String> columns() {
        JSONObject meta = view.meta().control(key);
        return meta != null && meta.getJSONArray("columns") != null
                ? meta.getJSONArray("columns").toJavaList(String.class)
                : Meta.get(getEntityId()).list("listColumns");
    }

    public void clearSelection() {
        selected.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus != null || selected.isEmpty() ? focus : selected.get(selected.size() - 1);
    }

    /** The user selects rows by index (runner verb select). */
    public void select(int[] indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(new ListSelectedRow(rows.get(i).getPkValue(), i));
        }
    }

    /** The user clicks the link in a cell (runner verb hyperlink). */
    public void hyperlink(String field, int index) {
        focus = new ListSelectedRow(rows.get(index).getPkValue(), index);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, field, focus);
        new ArrayList<>(linkListeners).forEach(l -> l.hyperLinkClick(e));
    }
}
