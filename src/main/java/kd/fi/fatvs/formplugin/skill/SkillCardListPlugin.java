/*
 * Drives a skill list page. initialize wires the filter panel and the bill list to this plugin's
 * listeners. Search clicks store quick filters in the page cache as JSON, and setFilter applies
 * them again, together with a cached office id, each time the list loads. afterDoOperation routes
 * toolbar operations to methods that check the selected rows and then either open a modal form or,
 * for cancelling distribution, save changes in a new transaction. Closing those forms returns
 * through closedCallBack, keyed by action id, to refresh the list.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.employee.helper.PositionHelper;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.common.utils.SerializationUtil;

/**
 * The billList field is assigned only in initialize, so click, cancelSkillDistribute and
 * closedCallBack rely on initialize having run before them.
 */
public class SkillCardListPlugin extends AbstractListPlugin implements SearchClickListener, SetFilterListener, HyperLinkClickListener, CreateListDataProviderListener {

    /**
     * Operation keys matched in afterDoOperation; any other key reaches no case there and nothing
     * happens.
     */
    private static final String DISTRIBUTE = "donothing_distribute";
    private static final String CANCEL_DISTRIBUTE = "donothing_canceldistribute";
    private static final String DONOTHING_BENEFIT = "donothing_benefit";
    private static final String DONOTHING_REESTIMATE = "donothing_reestimate";
    private static final String ADJUST = "adjust";
    /**
     * Close-callback action ids; closedCallBack handles adjust and create/edit the same way, by
     * invoking the refresh operation.
     */
    private static final String CALLBACK_KEY_ADJUST = "adjustSkill";
    private static final String CALLBACK_CREATE_SKILL = "createSkill";

    private static final String DONOTHING_RUNTIMEDATA = "donothing_runtimedata";
    private static final String CREATE = "create";
    /**
     * Close-callback action ids for the distribute and benefit dialogs; closedCallBack shows a
     * success message and refreshes billList for each.
     */
    private static final String KEY_DISTRIBUTE_OPENDDIALOG = "openDistributeDialog";
    private static final String KEY_BENEFIT_OPENDDIALOG = "openBenefitDialog";
    private static final String FILTERCONTAINERAP = "filtercontainerap";
    /**
     * Page cache key for quick filters kept as JSON between a search click and the later setFilter
     * calls made on each list reload.
     */
    private static final String CACHE_FASTQFILTERS = "fastQFilters";
    /**
     * Custom parameter keys passed to the adjust form; the office value is the skill's office
     * primary key sent as a string.
     */
    static final String PARAM_OFFICE = "office";
    static final String PARAM_SKILL = "skill";

    private BillList billList;


    @Override
    public void initialize() {
        super.initialize();
        // Binding the filter container to fatvs_skill makes its search fields come from the skill
        // entity.
        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
        fc.setBillFormId("fatvs_skill");
        fc.addSearchClickListener(this);
        billList = this.getControl("billlistap1");
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);
        billList.addCreateListDataProviderListener(this);
        // Hides operation-column items on rows that are not unlocked.
        SkillPackageDataListener listener = new SkillPackageDataListener();
        billList.addPackageDataListener(listener);
    }


    /**
     * Replaces the list's data provider with one that rewrites picturefield on each fetched page
     * of rows. Example: "x/icons/a.png" becomes the tenant domain URL plus "/icons/a.png", so
     * everything before "/icons" is dropped. If "icons" appears without a leading slash, indexOf
     * returns -1, Math.max turns that into 0, and the whole value is appended to the domain URL.
     */
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 重写ListDataProvider，修改图标
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject dynamicObject : data) {
                    String picturefield = dynamicObject.getString("picturefield");
                    // Only non-empty values containing one of the two path markers are rewritten;
                    // all other values are returned unchanged.
                    if (StringUtils.isNotEmpty(picturefield) && (picturefield.contains("icons") || picturefield.contains("/kingdee"))) {
                        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                        // "icons" is tested first, so a value that contains both markers is cut at
                        // "/icons".
                        if (picturefield.contains("icons")) {
                            picturefield = webUrl + picturefield.substring(Math.max(picturefield.indexOf("/icons"), 0));
                        } else {
                            picturefield = webUrl + picturefield.substring(Math.max(picturefield.indexOf("/kingdee"), 0));
                        }
                        dynamicObject.set("picturefield", picturefield);
                    }
                }
                return data;
            }
        });
    }


    /**
     * Runs for every packaged cell but returns at once unless the cell belongs to the operation
     * column.
     */
    private static class SkillPackageDataListener implements Consumer<PackageDataEvent> {

        @Override
        public void accept(PackageDataEvent packageDataEvent) {
            if (!(packageDataEvent.getSource() instanceof ListOperationColumnDesc))
                return;

            // If the event has no row data, the result falls back to false, which hides every item
            // in that row.
            boolean unlockStatus = Optional.ofNullable(packageDataEvent)
                    .map(event -> packageDataEvent.getRowData())
                    .map(rowData -> rowData.getBoolean("unlockstatus"))
                    .orElse(Boolean.FALSE);

            // For an operation column the formatted value is the list of its items; on a locked
            // row every item is hidden, and on an unlocked row none is changed.
            List<OperationColItem> operationColItems = (List<OperationColItem>) packageDataEvent.getFormatValue();
            // 未解锁时隐藏操作项
            for (OperationColItem operationColItem : operationColItems) {
                if (!unlockStatus)
                    operationColItem.setVisible(false);
            }
        }
    }


    @Override
    public void click(SearchClickEvent e) {
        super.click(e);
        // An empty filter list removes the cached entry, so setFilter stops applying filters from
        // the previous search; the refresh that follows triggers setFilter.
        List<QFilter> fastQFilters = e.getFastQFilters();
        IPageCache pageCache = this.getPageCache();
        if (!CollectionUtils.isEmpty(fastQFilters)) {
            pageCache.put(CACHE_FASTQFILTERS, SerializationUtil.toQFilterListJson(fastQFilters));
        } else {
            pageCache.remove(CACHE_FASTQFILTERS);
        }
        billList.refresh();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    // 根据卡片带过来的组织id过滤数据
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // When the page cache holds no office id, the list is not narrowed by office.
        String officeId = this.getPageCache().get("fatvs_office_id");
        if (StringUtils.isNotEmpty(officeId)) {
            qFilters.add(new QFilter("office", "=", Long.parseLong(officeId)));
        }
        // Cached quick filters are applied on every load, so a search still holds after refreshes
        // started elsewhere, such as those in closedCallBack.
        String fastQFiltersJson = this.getPageCache().get(CACHE_FASTQFILTERS);
        if (StringUtils.isNotEmpty(fastQFiltersJson)) {
            List<QFilter> fastQFilters = SerializationUtil.fromQFilterListJson(fastQFiltersJson);
            if (!CollectionUtils.isEmpty(fastQFilters)) {
                qFilters.addAll(fastQFilters);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // The cast relies on this listener being registered only on billList, whose hyperlink
        // events are bill-list events.
        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) evt;


        String fieldName = e.getFieldName();
        // Only the name column opens the skill form; clicks on other hyperlink columns are ignored
        // here.
        if ("name".equals(fieldName)) {
            BaseShowParameter showParam = new BaseShowParameter();
            showParam.setFormId("fatvs_skill");
            Object primaryKeyValue = e.getCurrentRow().getPrimaryKeyValue();
            showParam.setPkId(primaryKeyValue);
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
            // The preset flag is read from the database for the clicked row and decides the status
            // the form opens in.
            DynamicObject skillDynObj = QueryServiceHelper.queryOne("fatvs_skill", "preset", qFilter.toArray());;
            boolean preset  = skillDynObj.getBoolean("preset");
            showParam.setStatus(getOperationStatus(preset));
            // Editing reuses the create callback id, so a save that returns "assignok" refreshes
            // the list the same way a new skill does.
            CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_CREATE_SKILL);
            showParam.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParam);
        }
    }


    /**
     * Preset skills always open in edit status. Other skills open in edit status only when the
     * current user passes the permission check on fatvs_skil_list with the given permission item;
     * otherwise they open in view status.
     */
    private OperationStatus getOperationStatus(boolean preset) {
        if(preset)
            return  OperationStatus.EDIT;
        boolean hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "fatvs", "fatvs_skil_list", "4715a0df000000ac");
        if (hasPermission)
            return OperationStatus.EDIT;
        return OperationStatus.VIEW;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Each listed key maps to exactly one handler; the operation result is not inspected
        // before the handler runs.
        switch (e.getOperateKey()) {
            case DISTRIBUTE:
                showDistributeForm();
                break;
            case CANCEL_DISTRIBUTE:
                cancelSkillDistribute();
                break;
            case DONOTHING_BENEFIT:
                showBenefitForm();
                break;
            case DONOTHING_RUNTIMEDATA:
                showSkillDetailForm();
                break;
            case ADJUST:
                adjust();
                break;
            case DONOTHING_REESTIMATE:
                showReEstimate();
                break;
            case CREATE:
                showCreateSkillForm();
                break;
        }
    }

    /**
     * Opens the skill form in add-new status and passes the cached office id, which may be null,
     * as officeId; it shares the close callback with editing.
     */
    private void showCreateSkillForm() {
        BaseShowParameter showParam = new BaseShowParameter();
        showParam.setFormId("fatvs_skill");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("officeId", this.getPageCache().get("fatvs_office_id"));
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_CREATE_SKILL);
        showParam.setCloseCallBack(closeCallBack);
        showParam.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParam);
    }


    /**
     * 人力价值重新估算
     */
    private void showReEstimate() {
        // Opens with no parameters and no close callback, so the list is not refreshed when this
        // form closes.
        FormShowParameter show = new FormShowParameter();
        show.setFormId("fatvs_benefitvaluation");
        show.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(show);
    }

    /**
     * 人力价值估算
     */
    private void showBenefitForm() {
        // Exactly one row must be selected: no selection shows "please select data", and more than
        // one shows "please select one skill".
        List<Long> skillIds = getSkillSelectIds();

        if (CollectionUtils.isEmpty(skillIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "SkillCardListPlugin_3", "fi-fatvs-formplugin", new Object[0]));
            return;
        }

        if (skillIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条技能。", "SkillCardListPlugin_0", "fi-fatvs-formplugin", new Object[0]));
            return;
        }

        openBenefitForm(skillIds.get(0));
    }

    /**
     * 技能运行时组织数据详情
     */
    private void showSkillDetailForm() {
        // Uses the focused row rather than the selected-row collection, so no count check is made;
        // the cast expects a Long primary key.
        BillList billlistap1 = this.getControl("billlistap1");
        ListSelectedRow currentSelectedRowInfo = billlistap1.getCurrentSelectedRowInfo();
        Long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        openSkillDetailForm(primaryKeyValue);
    }

    /**
     * 技能分配
     */
    private void showDistributeForm() {
        List<Long> skillIds = getSkillSelectIds();
        if (CollectionUtils.isEmpty(skillIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "SkillCardListPlugin_3", "fi-fatvs-formplugin", new Object[0]));
            return;
        }

        // When the helper returns true for the selection, the whole batch is rejected and no form
        // opens.
        boolean skillAlreadyDistribute = FatvsSkillHelper.skillAlreadyDistribute(skillIds);
        if (skillAlreadyDistribute) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择尚未分配的技能。", "SkillCardListPlugin_5", "fi-fatvs-formplugin", new Object[0]));
            return;
        }


        openDistributeForm(skillIds);
    }

    // 取消技能分配操作
    private void cancelSkillDistribute() {
        List<Long> skillIds = getSkillSelectIds();
        if (CollectionUtils.isEmpty(skillIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "SkillCardListPlugin_3", "fi-fatvs-formplugin", new Object[0]));
            return;
        }

        boolean skillAlreadyCancelDistribute = FatvsSkillHelper.skillAlreadyCancelDistribute(skillIds);
        if (skillAlreadyCancelDistribute) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分配的技能。", "SkillCardListPlugin_6", "fi-fatvs-formplugin", new Object[0]));
            return;
        }

        // Each selected skill is unassigned: its employee reference is cleared to 0 and its
        // distribution status is set to "0".
        DynamicObject[] skillInfoByIds = FatvsSkillHelper.getSkillInfoByIds(skillIds);
        for (DynamicObject skillInfo : skillInfoByIds) {
            skillInfo.set("employee", 0);
            skillInfo.set("distributestatus", "0");
        }

        // Any warning records tied to these skills are also detached from employee and position,
        // disabled, and stamped with the current time.
        DynamicObject[] skillWarnList = FatvsSkillHelper.getSkillWarnList(skillIds);
        if (skillWarnList != null && skillWarnList.length > 0) {
            for (DynamicObject warnInfo : skillWarnList) {
                warnInfo.set("employee", 0);
                warnInfo.set("position", 0);
                warnInfo.set("modifytime", new Date());
                warnInfo.set("enable", "0");
            }
        }

        // Both saves run in a new transaction, warnings first and then skills. On failure
        // markRollback is called so neither is kept, and the exception propagates, so the success
        // message and refresh below are skipped.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (skillWarnList != null && skillWarnList.length > 0) {
                    SaveServiceHelper.save(skillWarnList);
                }
                SaveServiceHelper.save(skillInfoByIds);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("取消分配成功。", "SkillCardListPlugin_4", "fi-fatvs-formplugin", new Object[0]));
        billList.refresh();
    }

    /**
     * 获取列表中选中技能的id
     *
     * @return 技能id
     */
    private List<Long> getSkillSelectIds() {
        // Returns an empty list rather than null when nothing is selected, so callers can call
        // isEmpty or size directly.
        BillList billlistap1 = this.getControl("billlistap1");
        ListSelectedRowCollection selectrow = billlistap1.getSelectedRows();
        if (CollectionUtils.isEmpty(selectrow)) {
            return new ArrayList<>();
        }

        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectrow) {
            // The cast expects every selected row's primary key to be a Long.
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        return ids;
    }

    // 打开价值评估表单
    private void openBenefitForm(Long skillId) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("fatvs_skill_benefit");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("skillId", skillId);
        CloseCallBack close = new CloseCallBack(this, KEY_BENEFIT_OPENDDIALOG);
        show.setCloseCallBack(close);

        // The distributed cache entry "skill_benefit" holds a JSON set of skill ids; if it
        // contains this skillId, the benefit form opens read-only in view status.
        String primaryKeyStr = FatvsDistributeCache.get("skill_benefit");

        Set<Object> primaryKeySet = new HashSet<>();

        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(primaryKeyStr)) {
            primaryKeySet = SerializationUtils.fromJsonString(primaryKeyStr, Set.class);
        }

        if (!CollectionUtils.isEmpty(primaryKeySet) && primaryKeySet.contains(skillId)) {
            show.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(show);
    }

    // 打开技能分配表单
    private void openDistributeForm(List<Long> skillIds) {
        //打开窗口
        FormShowParameter showParameter = new FormShowParameter();
        // Passes all selected skill ids and the cached office id; the close callback id lets
        // closedCallBack report success and refresh.
        showParameter.setFormId("fatvs_skill_distribute");
        showParameter.setCustomParam("skillIds", skillIds);
        showParameter.setCustomParam("officeId", this.getPageCache().get("fatvs_office_id"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_DISTRIBUTE_OPENDDIALOG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 打开技能详情
    private void openSkillDetailForm(Long skillId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fatvs_skill_detail");
        showParameter.setCustomParam("skillId", skillId);
        // Opens in a new main tab with no close callback, so nothing here reacts when it closes.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void adjust() {
        List<Long> skillIds = getSkillSelectIds();
        // Any count other than one, including zero, shows the "please select one skill" message.
        if (skillIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条技能。", "SkillCardListPlugin_0", "fi-fatvs-formplugin", new Object[0]));
            return;
        }
        Long skillId = skillIds.get(0);
        DynamicObject skill = FatvsSkillHelper.getSkillInfoById(skillId);
        // Adjustment is refused when the skill is already assigned to a digital employee
        // (non-empty employee name) or referenced by a virtual position; both messages include the
        // blocking name.
        String employeeName = skill.getString("employee.name");
        if (StringUtils.isNotEmpty(employeeName)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该技能已分配给数字员工%1$s，不允许调整。", "SkillCardListPlugin_7", "fi-fatvs-formplugin", new Object[0]), employeeName));
            return;
        }
        DynamicObject position = PositionHelper.getPositionByRefSkill(skillId, "name");
        if (position != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该技能已关联虚拟职位%1$s，不允许调整。", "SkillCardListPlugin_8", "fi-fatvs-formplugin", new Object[0]), position.getString("name")));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fatvs_skill_adjust");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The skill's office reference is read as an object, and its primary key is sent as a
        // string.
        parameter.setCustomParam(PARAM_OFFICE, skill.getDynamicObject(PARAM_OFFICE).getPkValue().toString());
        parameter.setCustomParam(PARAM_SKILL, skillId.toString());
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_KEY_ADJUST);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only return data equal to "assignok", ignoring case, is handled; a dialog closed without
        // it changes nothing. Benefit and distribute show a 3000 ms success message and refresh
        // billList directly, while adjust and create invoke the refresh operation.
        String retData = (String) event.getReturnData();
        if (!"assignok".equalsIgnoreCase(retData)) {
            return;
        }
        switch (event.getActionId()) {
            case KEY_BENEFIT_OPENDDIALOG:
                this.getView().showSuccessNotification(ResManager.loadKDString("效益估算成功。", "SkillCardListPlugin_1", "fi-fatvs-formplugin", new Object[0]), 3000);
                billList.refresh();
                break;
            case KEY_DISTRIBUTE_OPENDDIALOG:
                this.getView().showSuccessNotification(ResManager.loadKDString("技能分配成功。", "SkillCardListPlugin_2", "fi-fatvs-formplugin", new Object[0]), 3000);
                billList.refresh();
                break;
            case CALLBACK_KEY_ADJUST:
            case CALLBACK_CREATE_SKILL:
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
}
