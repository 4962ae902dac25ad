// Stand-in for the platform's kd.bos.list.BillList: a list of stored records of one entity (one row per
// entry row when a column names an entry field), filtered by its SetFilter listeners, its rows given by
// a ListDataProvider and its cells formatted by PackageData listeners, with a selection and link cells;
// every refresh prints its rows (see README).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.Values;

public class BillList extends Control {
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focus;

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageListeners.add(listener);
    }

    private JSONObject meta() {
        JSONObject meta = view.meta().control(key);
        return meta == null ? new JSONObject() : meta;
    }

    /** The listed entity: the control's "entity" in the form metadata, else the list's bill form. */
    public String getEntityId() {
        return meta().getString("entity") != null ? meta().getString("entity")
                : ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
    }

    private List<String> columns() {
        return meta().getJSONArray("columns") != null ? meta().getJSONArray("columns").toJavaList(String.class)
                : Meta.get(getEntityId()).list("listColumns");
    }

    private List<String> operationItems() {
        return meta().getJSONArray("opcolumn") != null ? meta().getJSONArray("opcolumn").toJavaList(String.class)
                : Meta.get(getEntityId()).list("listOpColumn");
    }

    /** The list's own rows (the default data provider): the columns' fields of the matching records. */
    public DynamicObjectCollection queryRows() {
        DynamicObjectType entity = Meta.get(getEntityId()).type;
        DynamicObjectType type = new DynamicObjectType(getEntityId());
        String entry = null;
        for (String column : columns()) {
            column = path(column);
            String[] path = column.split("\\.", 2);
            DynamicProperty head = entity.getProperty(path[0]);
            if (head != null && "entry".equals(head.getKind())) {
                entry = path[0];
                head = head.getItemType().getProperty(path[1]);
            }
            String name = entry != null && column.startsWith(entry + ".") ? path[1] : path[0];
            if (type.getProperty(name) == null) {
                type.addProperty(head == null ? new DynamicProperty(name, "raw", null, null)
                        : new DynamicProperty(name, head.getKind(), head.getRefEntity(), head.getItemType()));
            }
        }
        if (type.getProperty("id") == null) {
            type.addProperty(new DynamicProperty("id", "long", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject record : Store.get().loadAll(getEntityId(), filters.toArray(new QFilter[0]), "id")) {
            List<DynamicObject> sources = entry == null ? List.of(record) : record.getDynamicObjectCollection(entry);
            for (DynamicObject source : sources) {
                DynamicObject row = result.addNew();
                for (DynamicProperty p : type.getProperties()) {
                    DynamicObject owner = source.getDynamicObjectType().getProperty(p.getName()) != null ? source : record;
                    if (owner.getDynamicObjectType().getProperty(p.getName()) != null && !"id".equals(p.getName())) {
                        row.set(p.getName(), owner.get(p.getName()));
                    }
                }
                row.set("id", record.getPkValue());
            }
        }
        return result;
    }

    public void refresh() {
        filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        new ArrayList<>(filterListeners).forEach(l -> l.setFilter(e));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(args));
        args.getListDataProvider().bind(this);
        // All rows come in one call, from row 0 with no upper limit, so this list never pages; the
        // platform's list asks its data provider for one page of rows at a time.
        rows = args.getListDataProvider().getData(0, Integer.MAX_VALUE);
        selected.removeIf(s -> rows.stream().noneMatch(r -> r.getPkValue().equals(s.getPrimaryKeyValue())));
        StringBuilder out = new StringBuilder("[list " + key + "] " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            out.append("\n  #").append(i).append(' ').append(formatRow(rows.get(i)));
        }
        Host.print(out.toString());
    }

    /** A column is a field path, or "key=path" where its key is not the path. */
    private static String path(String column) {
        return column.substring(column.indexOf('=') + 1);
    }

    /** Where a column's value is in a row: its path, or an entry's field by its own name. */
    private String field(String column) {
        String path = path(column);
        return rows.getDynamicObjectType().getProperty(path.split("\\.")[0]) != null
                ? path : path.substring(path.indexOf('.') + 1);
    }

    /** A column's key as the list shows it. */
    private String key(String column) {
        return column.contains("=") ? column.substring(0, column.indexOf('=')) : field(column);
    }

    /** The cells of a row as the user sees them, after the PackageData listeners formatted them. */
    private String formatRow(DynamicObject row) {
        List<String> cells = new ArrayList<>();
        for (String column : columns()) {
            PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(key(column).split("\\.")[0]), row,
                    row.get(field(column)));
            packageData(e);
            cells.add(key(column) + "=" + Values.show(e.getFormatValue()));
        }
        if (!operationItems().isEmpty()) {
            List<OperationColItem> items = new ArrayList<>();
            operationItems().forEach(op -> items.add(new OperationColItem(op)));
            packageData(new PackageDataEvent(new ListOperationColumnDesc("operatecolumn"), row, items));
            cells.add("ops=" + items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey)
                    .collect(java.util.stream.Collectors.toList()));
        }
        return String.join(" | ", cells);
    }

    private void packageData(PackageDataEvent e) {
        new ArrayList<>(packageListeners).forEach(l -> l.accept(e));
        if (view.isList()) {
            view.plugins().stream().filter(p -> p instanceof AbstractListPlugin)
                    .forEach(p -> ((AbstractListPlugin) p).packageData(e));
        }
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

    /** The user selects rows by index (runner verb select); the last one gets the focus. */
    public void select(int[] indexes) {
        selected.clear();
        for (int i : indexes) {
            DynamicObject row = rows.get(i);
            selected.add(new ListSelectedRow(row.getPkValue(), i, text(row, "number"), text(row, "name")));
        }
        focus = selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    private static String text(DynamicObject row, String field) {
        return row.getDynamicObjectType().getProperty(field) == null ? null : row.getString(field);
    }

    /** The user clicks the link in a cell (runner verb hyperlink). */
    public void hyperlink(String field, int index) {
        if (columns().stream().noneMatch(c -> key(c).equals(field))) {
            Host.print("[no link] " + key + " has no column " + field);
            return;
        }
        focus = new ListSelectedRow(rows.get(index).getPkValue(), index);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, field, focus);
        e.setRowData(rows.get(index));
        new ArrayList<>(linkListeners).forEach(l -> l.hyperLinkClick(e));
        if (view.isList()) {
            standin.Operations.listLink(view, this, e);
        }
    }
}
