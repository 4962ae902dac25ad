/*
 * Dialog that lists the digital employees of one office and assigns skills to one of them. On
 * creation it loads the office's employees with added = "1" into the entry grid. OK assigns every
 * skill in the skillIds parameter to the first selected employee, moves the skills' warning
 * records to that employee and their position, and saves both in a new transaction. Then it
 * returns "assignok" to the parent and closes. Cancel only closes.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;

public class SkillDistributeFormPlugin extends AbstractListPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(SkillDistributeFormPlugin.class);

    /**
     * Captured in initialize. Holds the "officeId" custom parameter (a String) and "skillIds" (a
     * List<Long>).
     */
    private FormShowParameter paramter;

    @Override
    public void initialize() {
        super.initialize();
        this.paramter = this.getView().getFormShowParameter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button cancelBtn = getView().getControl("btncancel");
        cancelBtn.addClickListener(this);
        Button okBtn = getView().getControl("btnok");
        okBtn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        QFilter employeeFilter = new QFilter("added", "=", "1");
        // 当前分配的所属部门
        Long officeId = Long.valueOf((String) this.paramter.getCustomParam("officeId"));

        QFilter officeFilter = new QFilter("office", "=", officeId);
        String selectField = "id,name,position.name";

        // 获取本部门的数字员工
        DynamicObject[] employeeList = BusinessDataServiceHelper.load("fatvs_employee", selectField, new QFilter[]{employeeFilter, officeFilter});

        for (int i = 0; i < employeeList.length; i++) {
            // Each new row is filled by its loop index, which assumes the grid starts empty. The
            // hidden employeeid column keeps the id for getCurrentSelector.
            this.getModel().createNewEntryRow("entryentity");
            DynamicObject dynObj = employeeList[i];
            this.getModel().setValue("employee", dynObj.get("name"), i);
            this.getModel().setValue("position", dynObj.get("position.name"), i);
            this.getModel().setValue("employeeid", dynObj.get("id"), i);
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            this.distributeEmployee();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            this.getView().close();
        }
    }

    private void distributeEmployee() {

        List<String> employeeIds = this.getCurrentSelector();

        if (CollectionUtils.isEmpty(employeeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "SkillCardListPlugin_3", "fi-fatvs-formplugin", new Object[0]));
            return;
        }

        // 将技能分配给选中的第一个数字员工
        this.saveData(employeeIds.get(0));
        // 返回上一个页面
        this.getView().returnDataToParent("assignok");
        this.getView().close();
    }

    private void saveData(String employeeId) {

        // The employee is loaded to read its position id for the warning records.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(employeeId), "fatvs_employee");
        // 选中技能的id
        List<Long> skillIds = (List<Long>) this.paramter.getCustomParam("skillIds");
        DynamicObject[] skillInfoByIds = FatvsSkillHelper.getSkillInfoByIds(skillIds);

        // If no skills match the ids, nothing is saved and the dialog still reports success.
        if ((skillInfoByIds == null) || (skillInfoByIds.length == 0)) {
            return;
        }
        for (DynamicObject skillInfo : skillInfoByIds) {
            skillInfo.set("employee", Long.valueOf(employeeId));
            skillInfo.set("distributestatus", "1");
            skillInfo.set("distributetime", new Date());
        }

        DynamicObject[] skillWarnList = FatvsSkillHelper.getSkillWarnList(skillIds);
        if (skillWarnList != null && skillWarnList.length > 0) {
            for (DynamicObject warnInfo : skillWarnList) {
                warnInfo.set("employee", Long.valueOf(employeeId));
                warnInfo.set("position", dynamicObject.getLong("position.id"));
                warnInfo.set("modifytime", new Date());
            }
        }

        // Both saves run in one new transaction. An error inside marks it for rollback and is
        // rethrown. The outer catch logs the employee id and message and rethrows again, so
        // distributeEmployee stops before closing the dialog.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 保存技能预警信息
                if (skillWarnList != null && skillWarnList.length > 0) {
                    SaveServiceHelper.save(skillWarnList);
                }

                // 保存技能
                SaveServiceHelper.save(skillInfoByIds);
            } catch (Exception e) {
                // 出错时回滚事务
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception ex) {
            log.error(String.format("distribute employee error, employeeId:{%s}, msg:{%s}", employeeId, ex.getMessage()));
            throw ex;
        }
    }

    private List<String> getCurrentSelector() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // 获取当前选中的信息
        AbstractGrid grid = this.getControl("entryentity");
        // Selected row indexes map directly to rows of the entry collection, and each yields that
        // row's employee id as a String.
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        List<String> employeeIds = new ArrayList<>(8);
        for (int row : selectedRows) {
            DynamicObject dyo = dynamicObjects.get(row);
            employeeIds.add(dyo.getString("employeeid"));
        }
        return employeeIds;
    }
}
