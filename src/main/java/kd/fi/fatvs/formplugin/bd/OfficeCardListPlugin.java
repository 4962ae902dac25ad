/*
 * Shows one grid row per enabled office, with its unlocked-skill ratio and recruited-employee
 * count, and uses the selected row to drive the bill list beside it. setOfficeInfo rebuilds the
 * grid from three queries when the form is created, and again when a refresh operation passes the
 * 500 ms click guard. Clicking a grid row stores that office's id in the page cache under
 * CACHE_FATVS_OFFICE_ID and refreshes the bill list. PositionCardListPlugin reads that same key
 * when it sets its list filter. entryGrid is bound in initialize, so every later handler relies on
 * initialize having run first.
 */
package kd.fi.fatvs.formplugin.bd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class OfficeCardListPlugin extends AbstractListPlugin implements RowClickEventListener {
    private static final String ENTRYENTITY = "entryentity";
    public static final String BILLLISTAP1 = "billlistap1";
    public static final String CACHE_FATVS_OFFICE_ID = "fatvs_office_id";
    public static final String TOOL_BARAP = "toolbarap";
    public static final String REFRESH = "btn_refresh";

    /**
     * Grid of office rows, bound in initialize and used by the refresh, bind and row-click
     * handlers.
     */
    private EntryGrid entryGrid;
    
    /**
     * Page cache key of the last accepted refresh time, so each page has its own 500 ms window.
     */
    private static final String CACHE_LAST_CLICK_TIME = "lastClickTime";

    @Override
    public void initialize() {
        super.initialize();
        entryGrid = this.getControl(ENTRYENTITY);
        // Registering this plugin as row-click listener is what routes grid clicks to
        // entryRowClick.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets toolbar item clicks reach this plugin.
        this.addItemClickListeners(TOOL_BARAP);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "refresh")) {
            // A refresh within 500 ms of the last accepted one is dropped, so rapid clicks rebuild
            // the grid only once.
            if (isFastClick()) {
                return;
            }
            // Without a selected row there is nothing to restore, so the grid is left as it was.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            // Only the row index is kept; setOfficeInfo deletes and recreates every row, so
            // selecting the same index afterwards highlights whatever office now sits there, e.g.
            // row 2 stays row 2 even if the office list changed.
            int selectRow = selectRows[0];
            this.setOfficeInfo();
            entryGrid.selectRows(selectRow);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.setOfficeInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selects the first office row after binding, so a row is highlighted when the form opens.
        entryGrid.selectRows(0);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        int row = evt.getRow();
        if (ENTRYENTITY.equals(key)) {
            BillList billList = this.getControl(BILLLISTAP1);
            // Clears any selection on the bill list before it is reloaded for another office.
            billList.clearSelection();
            DynamicObject entryRow = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            // A click that yields no row entity redraws the view and leaves the cached office id
            // unchanged.
            if (entryRow == null){
                this.getView().updateView();
                return;
            }
            long id = entryRow.getLong("id");
            // Stored as a string because the page cache holds strings; PositionCardListPlugin
            // parses it back with Long.parseLong in its setFilter.
            this.getPageCache().put(CACHE_FATVS_OFFICE_ID, String.valueOf(id));
            BillList availbeList = this.getControl(BILLLISTAP1);
            // Refreshing makes the list rerun its filter, which now picks up the new office id.
            availbeList.refresh();
        }
    }

    /**
     * 设置工作室基本信息
     */
    private void setOfficeInfo() {
        // Rows are deleted first, so with no enabled offices the grid ends up empty and is still
        // redrawn at the end.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection employAllOffice = this.getEmployAllOffice();
        if (employAllOffice != null && !employAllOffice.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            employAllOffice.forEach(v -> ids.add(v.getLong("id")));//工作室id

            if (ids.isEmpty()) {
                return;
            }
            // Skills and employees are fetched once for all offices and grouped by office id,
            // instead of one query per row.
            Map<Long, List<DynamicObject>> skillByOfficeIds = this.getSkillByOfficeIds(ids);
            Map<Long, List<DynamicObject>> employeeByOfficeIds = this.getEmployeeByOfficeIds(ids);

            // One blank row is created per office, and the loop fills them by position, so row i
            // matches the i-th office in id order.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, employAllOffice.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

            int index = 0;
            for (DynamicObject dy : employAllOffice) {
                DynamicObject dynamicObject = entryEntity.get(index);
                dynamicObject.set("officeame", dy.getString("name"));
                dynamicObject.set("id", dy.getLong("id"));
                // Both counts default to 0 for offices that have no skills or employees in the
                // grouped maps.
                dynamicObject.set("unlockskillnum", 0);
                dynamicObject.set("recruitsnum", 0);
                long id = dy.getLong("id");
                //设置已解锁技能数量
                if (!CollectionUtils.isEmpty(skillByOfficeIds)) {
                    List<DynamicObject> dynamicObjects = skillByOfficeIds.get(id);
                    if (!CollectionUtils.isEmpty(dynamicObjects)) {
                        // Shown as unlocked/total, e.g. an office with 3 skills of which 2 have
                        // unlockstatus true gets "2/3".
                        int count = (int) dynamicObjects.stream().filter(dySkill -> dySkill.getBoolean("unlockstatus")).count();
                        dynamicObject.set("unlockskillnum", count + "/" + dynamicObjects.size());
                    }
                }
                //设置已招募数量
                if (!CollectionUtils.isEmpty(employeeByOfficeIds)) {
                    List<DynamicObject> dynamicObjects = employeeByOfficeIds.get(id);
                    if (!CollectionUtils.isEmpty(dynamicObjects)) {
                        // The recruited count is the number of employee records pointing at this
                        // office.
                        dynamicObject.set("recruitsnum", dynamicObjects.size());
                    }
                }
                index++;
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 获取工作室信息
     */
    private DynamicObjectCollection getEmployAllOffice() {
        // Only enabled offices are listed, sorted by id, and that order sets the grid row order.
        QFilter qFilter = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query("fatvs_office", "id,name,number", qFilter.toArray(), "id");
    }

    private Map<Long, List<DynamicObject>> getSkillByOfficeIds(List<Object> ids) {
        QFilter qFilter = new QFilter("office", "in", ids);
        DynamicObjectCollection fatvs_skill = QueryServiceHelper.query("fatvs_skill", "id,number,name, unlockstatus,office",
                qFilter.toArray(), "unlockstatus desc");
        // Groups skill rows by office id; an office with no skills has no key, so get returns null
        // and the caller keeps the default.
        return fatvs_skill.stream().collect(Collectors.groupingBy(dy -> dy.getLong("office")));
    }

    private Map<Long, List<DynamicObject>> getEmployeeByOfficeIds(List<Object> ids) {
        QFilter qFilter = new QFilter("office", "in", ids);
        DynamicObjectCollection fatvs_employee = QueryServiceHelper.query("fatvs_employee", "id,number,name,office", qFilter.toArray());
        // Same grouping for employees; an office absent from the map shows 0 recruits.
        return fatvs_employee.stream().collect(Collectors.groupingBy(dy -> dy.getLong("office")));
    }
    
    /**
     * The last accepted refresh time is kept in the page cache, so each page has its own window.
     */
    private boolean isFastClick() {
        long time = System.currentTimeMillis();
        String lastClickTime = this.getPageCache().get(CACHE_LAST_CLICK_TIME);
        // For example, a click at 10,300 ms after one accepted at 10,000 ms returns true and
        // leaves the stored time alone, so the window is measured from the last accepted click,
        // not the last click.
        if (lastClickTime != null && time - Long.parseLong(lastClickTime) < 500) {
            return true;
        }
        this.getPageCache().put(CACHE_LAST_CLICK_TIME, String.valueOf(time));
        return false;
    }

}
