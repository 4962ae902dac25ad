// Stand-in for the platform's kd.bos.report.ReportList: the grid of a report form. When its form is bound (and on
// refresh) it builds the query from the form's filter fields, runs the report's data plug-in (the form metadata's
// "reportPlugin": query, then getColumns on the control's designed "columns") and prints the rows as the user sees
// them; a click on a link cell raises hyperLinkClick with the row's data (see README).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.ORM;
import standin.Host;
import standin.Loadable;
import standin.Store;
import standin.Values;

public class ReportList extends AbstractGrid implements Loadable {
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private List<ReportColumn> leaves = new ArrayList<>();
    private DynamicObjectCollection rows;

    @Override
    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    /** Runs the report: the filter fields with a value become filter items (metadata "filters" of this control). */
    @Override
    public void load() {
        JSONObject meta = view.meta().control(key);
        ReportQueryParam param = new ReportQueryParam();
        JSONArray filters = meta.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject f = filters.getJSONObject(i);
            Object value = view.getModel().getValue(f.getString("field"));
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (value != null && !"".equals(value)) {
                FilterItemInfo item = new FilterItemInfo();
                item.setPropName(f.getString("prop"));
                item.setCompareType(f.getString("cp"));
                item.setValue(value);
                (f.getBooleanValue("head") ? param.getFilter().getTableHeadFilterItems()
                        : param.getFilter().getFilterItems()).add(item);
            }
        }
        List<AbstractReportColumn> columns;
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class
                    .forName(view.meta().json.getString("reportPlugin")).getDeclaredConstructor().newInstance();
            DataSet dataSet = plugin.query(param, null);
            rows = ORM.create().toPlainDynamicObjectCollection(dataSet);
            columns = plugin.getColumns(columns(meta.getJSONArray("columns")));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("Report query failed", e);
        }
        leaves = new ArrayList<>();
        List<String> heads = new ArrayList<>();
        flatten(columns, "", heads);
        StringBuilder out = new StringBuilder("[report " + key + "] " + rows.size() + " rows; columns: "
                + String.join(" | ", heads));
        for (int r = 0; r < rows.size(); r++) {
            DynamicObject row = rows.get(r);
            out.append("\n  #").append(r).append(' ').append(leaves.stream()
                    .map(c -> c.getFieldKey() + "=" + cell(c, row)).collect(Collectors.joining(" | ")));
        }
        Host.print(out.toString());
    }

    private static List<AbstractReportColumn> columns(JSONArray designed) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (int i = 0; designed != null && i < designed.size(); i++) {
            JSONObject c = designed.getJSONObject(i);
            AbstractReportColumn column;
            if (c.containsKey("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.getChildren().addAll(columns(c.getJSONArray("children")));
                column = group;
            } else {
                ReportColumn leaf = new ReportColumn();
                leaf.setFieldType(c.getString("type") == null ? "text" : c.getString("type"));
                leaf.setHide(c.getBooleanValue("hide"));
                leaf.setHyperlink(c.getBooleanValue("link"));
                column = leaf;
            }
            column.setFieldKey(c.getString("key"));
            column.setCaption(new LocaleString(c.getString("caption")));
            columns.add(column);
        }
        return columns;
    }

    /** The shown leaf columns in order, each headed by its group captions. */
    private void flatten(List<AbstractReportColumn> columns, String prefix, List<String> heads) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                flatten(((ReportColumnGroup) c).getChildren(), prefix + c.getCaption() + "/", heads);
            } else if (!((ReportColumn) c).isHide()) {
                leaves.add((ReportColumn) c);
                heads.add(prefix + c.getCaption() + "(" + c.getFieldKey() + ")");
            }
        }
    }

    /** A cell as shown: a base data column ("basedata:ENTITY") by the record's name, empty without one. */
    private static String cell(ReportColumn c, DynamicObject row) {
        Object v = row.getDynamicObjectType().getProperty(c.getFieldKey()) == null ? null : row.get(c.getFieldKey());
        if (v != null && c.getFieldType().startsWith("basedata:")) {
            v = Store.get().load(c.getFieldType().substring(9), v);
        }
        return v == null ? "" : Values.show(v);
    }

    /** The user clicks the link in a cell (runner verb hyperlink): only link columns have links. */
    @Override
    public void hyperlink(String field, int row) {
        if (leaves.stream().noneMatch(c -> c.getFieldKey().equals(field) && c.isHyperlink())) {
            throw new IllegalArgumentException("No link in report column " + field);
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        e.setRowData(rows.get(row));
        new ArrayList<>(linkListeners).forEach(l -> l.hyperLinkClick(e));
    }
}
