/*
 * Drives the position edit form. A new position opened with the fatvs_office_id custom parameter
 * starts with that office, and the office field is locked when the position is edited or viewed.
 * The refskill F7 list is limited to the skills already on the form plus the chosen office's
 * skills whose distributestatus is '0' and that no other position references; getIdsWithPermission
 * and getHasRefSkillIds compute that set. Changing the office empties the skill entries. After a
 * successful save the form returns a map holding isSaveSuccess to its parent.
 */
package kd.fi.fatvs.formplugin.bd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class PositionEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 关闭编辑页面是否保存成功的 key */
    public static final String KEY_ISSAVESUCCESS = "isSaveSuccess";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit refSkill = this.getControl("refskill");
        // Without this registration beforeF7Select is never called for the refskill control.
        refSkill.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新增岗位，设置岗位中的领域
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (OperationStatus.ADDNEW == showParam.getStatus()) {
            // The value is the office id as text, which FATVSEmployeeFormPlugin.beforeQuickAddNew
            // puts from a positive Long, so parseLong gets digits; with no parameter the office
            // stays empty.
            String officeId = (String) showParam.getCustomParam("fatvs_office_id");
            if (StringUtils.isNotEmpty(officeId)) {
                this.getModel().setValue("office", Long.parseLong(officeId));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        OperationStatus status = showParam.getStatus();
        // 编辑岗位，不允许更改领域
        if (OperationStatus.EDIT == status || OperationStatus.VIEW == status) {
            // Locking happens after binding so the field still shows the bound office;
            // propertyChanged would otherwise empty the skill entries on any office change.
            this.getView().setEnable(Boolean.FALSE, new String[]{"office"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful save answers the parent, so a failed save or any other operation
        // returns nothing.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Map<String, Object> returnMap = new HashMap<>(1);
            returnMap.put(KEY_ISSAVESUCCESS, Boolean.TRUE);
            this.getView().returnDataToParent(returnMap);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        // Filters are appended to the list's existing filters rather than replacing them.
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        if ("refskill".equals(key)) {
            // 页面上已有数据
            List<Object> refskillId = ((DynamicObjectCollection) this.getModel().getValue("refskill"))
                .stream()
                .map(p -> p.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
            // 可选的技能
            List<Object> idsWithPermission = getIdsWithPermission();
            // Adding the form's current skills keeps already chosen ones selectable even when they
            // fail the office and status filter; a repeated id does no harm in an in filter.
            refskillId.addAll(idsWithPermission);
            if (!refskillId.isEmpty()) {
                qFilters.add(new QFilter("id", "in", refskillId));
            } else {
                // An in filter needs at least one value, so an empty id list instead restricts the
                // list to id 0 rather than leaving it unfiltered.
                qFilters.add(new QFilter("id", "=", 0L));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("office".equals(key)) {
            // 切换领域，清空技能分录
            getModel().setValue("refskill", null);
        }
    }

    /**
     * 查询当前岗位所在领域下未分配且未被其他岗位引用的技能
     *
     * @return 技能 Id
     */
    private List<Object> getIdsWithPermission() {
        List<Object> ids = new ArrayList<>(10);
        List<QFilter> filters = new ArrayList<>(3);
        String algoKey = PositionEditPlugin.class.getName() + ".getIdsWithPermission()";
        Long officeId = (Long) this.getModel().getValue("office_id");
        QFilter officeFil = new QFilter("office", "=", officeId);
        QFilter disStatusFil = new QFilter("distributestatus", "=", '0');
        filters.add(officeFil);
        filters.add(disStatusFil);


        // Skills held by other positions are excluded, but not this position's own skills, because
        // getHasRefSkillIds skips this position's id.
        List<Object> refSkillIds = getHasRefSkillIds();
        if(!CollectionUtils.isEmpty(refSkillIds)){
            filters.add( new QFilter("id", "not in", refSkillIds));
        }
        DataSet skillIdSet = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill", "id", filters.toArray(new QFilter[0]), null);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (skillIdSet) {
            for (Row row : skillIdSet) {
                ids.add(row.get(0));
            }
        }
        return ids;
    }

    /**
     * 查询其他岗位已引用的技能 Id
     */
    private List<Object> getHasRefSkillIds() {
        Object id = this.getModel().getValue("id");
        // Leaves the current position out, so its own saved skills are not counted as taken.
        QFilter filter = new QFilter("id", "!=", id);
        List<Object> ids = new ArrayList<>(10);
        String algoKey = PositionEditPlugin.class.getName() + ".getHasRefSkillIds()";
        // One row per skill entry of each position; a skill used by two positions appears twice,
        // which the not in filter tolerates.
        DataSet refSkillSet = QueryServiceHelper.queryDataSet(algoKey, "fatvs_position", "refskill.fbasedataid_id refskillid", filter.toArray(), null);
        try (refSkillSet) {
            for (Row row : refSkillSet) {
                // A position without skills gives a null id, which would make "not in" match nothing.
                Long refSkillId = row.getLong("refskillid");
                if (refSkillId != null) {
                    ids.add(refSkillId);
                }
            }
        }
        return ids;
    }
}
