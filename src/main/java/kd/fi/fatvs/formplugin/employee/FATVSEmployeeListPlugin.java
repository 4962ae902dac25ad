/*
 * Shows the tenant's added digital employees as cards in the employeeshowentry card entry and
 * drives adding, removing, editing and onboarding them. refreshEmployeeShowEntry rebuilds every
 * card from a query that the search box narrows, and the search text is kept in the page cache so
 * later refreshes keep the same filter. Toolbar operations arrive through afterDoOperation, and
 * the card buttons arrive through click. Dialog answers come back through confirmCallBack and
 * closedCallBack using the callback ids declared below. Onboarding runs in order: the quickentry
 * operation opens the card's entering panel, the OK button passes EmployeeHelper.beforeEntry, then
 * quickEntry assigns free skills and marks the employee entered in one transaction.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.employee.helper.EmployeeHelper;
import kd.fi.fatvs.common.utils.CalculateUtil;
import kd.fi.fatvs.formplugin.warning.FATVSWarnUpdateEmployeeRunnable;

/**
 * 员工信息表单插件
 */
public class FATVSEmployeeListPlugin extends AbstractFormPlugin {

    private static final String KEY_SEARCHAP = "searchap";
    private static final String KEY_ADDCARD = "addcard";
    private static final String KEY_REFRESHCARD = "refreshcard";
    private static final String KEY_DELETECARD = "deletecard";
    private static final String KEY_MODIFYCARD = "modifycard";
    private static final String KEY_EMPLOYEESHOWENTRY = "employeeshowentry";
    private static final String KEY_INITCARDFLEX = "initcardflex";
    private static final String KEY_ENTRYINGCARDFLEX = "entryingcardflex";
    private static final String KEY_COMPLETEDCARDFLEX = "completecardflex";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_AGE = "age";
    private static final String KEY_OFFICE = "office";
    private static final String KEY_POSITION = "position";
    private static final String KEY_BTNSHOWDETAIL = "btnshowdetail";
    private static final String KEY_BTNENTRY = "btnentry";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNDEL = "btndel";
    private static final String KEY_EMPLOYEE = "employee";
    private static final String KEY_ADDED = "added";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_USERTYPE = "usertype";
    private static final String KEY_UNLOCKSTATUS = "unlockstatus";
    /**
     * Page-cache key for the last search text; refreshEmployeeShowEntry falls back to it whenever
     * it is called with no search text, so refresh, quick entry and the initial load all keep the
     * user's filter.
     */
    private static final String PAGE_CACHE_SEARCH_TEXT = "pageCacheSearchText";
    private static final String CONFIRM_CALLBACK_DELETE_CARD = "confirmCallbackDeleteCard";
    private static final String CONFIRM_CALLBACK_ENTRY_CONFUSE = "confirmCallbackEntryConfuse";
    /**
     * When the user answers No to a confirm box carrying this id, confirmCallBack resumes
     * quickEntry for the current card.
     */
    private static final String CONFIRM_CALLBACK_CHECK_MEDIA = "confirmCallbackCheckMedia";
    private static final String CLOSE_CALLBACK_AVATAR_F7 = "closeCallbackAvatarF7";
    private static final String CLOSE_CALLBACK_EMPLOYEE_EDIT = "closeCallbackEmployeeEdit";
    private static final String KEY_REFSKILL = "refskill";
    private static final String KEY_QUICKENTRY = "quickentry";
    private static final String KEY_SHOWDETAIL = "showdetail";
    private static final String KEY_ENTRYTIME = "entrytime";
    private static final String KEY_ENTRYSTATUS = "entrystatus";
    private static final String KEY_DISTRIBUTESTATUS = "distributestatus";
    private static final String KEY_DISTRIBUTETIME = "distributetime";
    private static final String KEY_DUTY = "duty";
    /**
     * Columns read by the card query; avatar, usertype, birthday and entrystatus drive each card's
     * image, age text and button layout.
     */
    private static final String SELECT_PROPERTIES =
        "id,number,name,gender,motto,birthday,office,office.name,position,position.name,image,avatar,entrystatus,added,modifytime,usertype";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // Null search text makes the initial load use whatever search text is in the page cache.
        refreshEmployeeShowEntry(view, model, null);
    }

    /**
     * 根据员工状态，加载数字员工
     */
    private void refreshEmployeeShowEntry(IFormView view, IDataModel model, String searchStr) {
        // All rows are cleared first, so each call replaces the cards instead of appending
        // duplicates, and an empty result leaves the entry empty.
        model.deleteEntryData(KEY_EMPLOYEESHOWENTRY);
        QFilter filter = new QFilter(KEY_ADDED, "=", true);
        // A null or empty argument means use the cached text. The search listener stores its text
        // before calling, so an empty search also stores empty text and later refreshes show every
        // added employee.
        if (StringUtils.isEmpty(searchStr)) {
            searchStr = view.getPageCache().get(PAGE_CACHE_SEARCH_TEXT);
        }
        if (StringUtils.isNotEmpty(searchStr)) {
            // Wraps the text for a substring LIKE; for example "tax" becomes "%tax%" and matches
            // either the employee name or the office name.
            searchStr = '%' + searchStr + '%';
            filter.and(new QFilter("name", "like", searchStr).or("office.name", "like", searchStr));
        }
        // Sort keys put entered employees (status "1") before not-entered ones ("0"), then the
        // most recently modified first, with id as a tie breaker.
        DynamicObjectCollection empDyoCol = QueryServiceHelper.query("fatvs_employee", SELECT_PROPERTIES, filter.toArray(), "entrystatus desc,modifytime desc,id desc");
        if (empDyoCol == null || empDyoCol.isEmpty()) {
            // flexpanelap6 is shown only when there are no cards, and hidden again at the end of a
            // successful load.
            view.setVisible(true, "flexpanelap6");
            return;
        }
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        int entIdx = -1;
        for (DynamicObject dyo : empDyoCol) {
            // Finds the first not-entered employee with usertype "1" (the kind showAvatarList
            // adds) so its card can be shown first.
            if ("0".equals(dyo.getString(KEY_ENTRYSTATUS)) && "1".equals(dyo.getString(KEY_USERTYPE))) {
                entIdx = empDyoCol.indexOf(dyo);
                break;
            }
        }
        // Index 0 needs no move and -1 means none was found; for example a match at index 3 is
        // removed and reinserted at 0, shifting the previous rows 0 to 2 down by one.
        if (entIdx > 0) {
            DynamicObject dyo = empDyoCol.remove(entIdx);
            empDyoCol.add(0, dyo);
        }
        AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
        // beginInit and endInit bracket the batch row creation. Each row array must follow the
        // addField order: avatar, age, employee, office and position. Office and position stay
        // null so the user can pick them on a not-entered card.
        abstractModel.beginInit();
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(KEY_AVATAR);
        tvs.addField(KEY_AGE);
        tvs.addField(KEY_EMPLOYEE);
        tvs.addField(KEY_OFFICE);
        tvs.addField(KEY_POSITION);
        for (DynamicObject dyo : empDyoCol) {
            String avatarUrl = dyo.getString(KEY_AVATAR);
            if ("0".equals(dyo.getString(KEY_USERTYPE))) {
                // For usertype "0" the stored avatar path is cut from "/images" onward and
                // prefixed with the tenant's domain URL, so "x/images/a.png" becomes webUrl +
                // "/images/a.png". If "/images" is absent, indexOf returns -1, Math.max turns it
                // into 0 and the whole path is appended.
                avatarUrl = webUrl + avatarUrl.substring(Math.max(avatarUrl.indexOf("/images"), 0));
            }
            // Age text is the localized "%s岁" pattern filled with CalculateUtil's age for the
            // birthday.
            tvs.addRow(new Object[] {avatarUrl, String.format(ResManager.loadKDString("%s岁", "FATVSEmployeeListPlugin_0", "fi-fatvs-formplugin"),
                CalculateUtil.calculateAge(dyo.getDate(KEY_BIRTHDAY))), dyo.get("id"), null, null});
        }
        abstractModel.batchCreateNewEntryRow(KEY_EMPLOYEESHOWENTRY, tvs);
        abstractModel.endInit();

        CardEntry empEntry = this.getControl(KEY_EMPLOYEESHOWENTRY);
        int idx = 0;
        // idx matches the entry row index because the rows were created from this same collection
        // in the same order.
        for (DynamicObject dyo : empDyoCol) {
            String entryStatus = dyo.getString(KEY_ENTRYSTATUS);
            // The entering panel and its OK and Cancel buttons start hidden on every card. Entered
            // cards show the detail button and completed panel, and the others show the initial
            // panel and entry button.
            empEntry.setChildVisible(false, idx, KEY_BTNCANCEL, KEY_BTNOK, KEY_ENTRYINGCARDFLEX);
            if ("1".equals(entryStatus)) {
                empEntry.setChildVisible(false, idx, KEY_INITCARDFLEX, KEY_BTNENTRY);
                empEntry.setChildVisible(true, idx, KEY_BTNSHOWDETAIL, KEY_COMPLETEDCARDFLEX);
            } else {
                empEntry.setChildVisible(true, idx, KEY_INITCARDFLEX, KEY_BTNENTRY);
                empEntry.setChildVisible(false, idx, KEY_BTNSHOWDETAIL, KEY_COMPLETEDCARDFLEX);
            }
            idx++;
        }
        view.setVisible(false, "flexpanelap6");
        // Pushes the rebuilt entry and its visibility changes to the client.
        view.updateView(KEY_EMPLOYEESHOWENTRY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册组件监听
        this.addClickListeners(KEY_BTNENTRY, KEY_BTNCANCEL, KEY_BTNOK, KEY_BTNSHOWDETAIL);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Search search = this.getControl(KEY_SEARCHAP);
        // Pressing Enter in the search box caches the text first, so later refreshes called with
        // null reuse it.
        search.addEnterListener(searchEvent -> {
            String searchText = searchEvent.getText();
            view.getPageCache().put(PAGE_CACHE_SEARCH_TEXT, searchText);
            refreshEmployeeShowEntry(view, model, searchText);
        });
        // 领域F7
        BasedataEdit officeF7 = this.getControl(KEY_OFFICE);
        // Offers only offices that still have a free position. It collects the positions held by
        // entered employees across all offices, then the offices of every position outside that
        // set. For example, an office with P1 and P2 where only P1 is held stays selectable, but
        // drops out once both are held.
        officeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 筛选出所有在职数字员工的岗位id
            DynamicObjectCollection positionIdCol =
                QueryServiceHelper.query("fatvs_employee", "position.id", new QFilter(KEY_ENTRYSTATUS, "=", '1').toArray());
            Set<Long> positionIdSet = new HashSet<>(16);
            for (DynamicObject dyo : positionIdCol) {
                positionIdSet.add(dyo.getLong("position.id"));
            }
            // 在这些岗位限制条件外，筛选出存在可匹配虚拟岗位id的领域
            DynamicObjectCollection officeIdCol =
                QueryServiceHelper.query("fatvs_position", "office.id", new QFilter("id", "not in", positionIdSet).toArray());
            Set<Long> officeIdSet = new HashSet<>(9);
            for (DynamicObject dyo : officeIdCol) {
                officeIdSet.add(dyo.getLong("office.id"));
            }
            // With no office left, the F7 is cancelled and a tip asks the user to add positions
            // first.
            if (officeIdSet.isEmpty()) {
                // 没有存在空余虚拟职位的领域
                view.showTipNotification(ResManager.loadKDString("无空余虚拟职位的领域，请先添加虚拟职位。", "FATVSEmployeeListPlugin_10", "fi-fatvs-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", officeIdSet);
            // Replaces the lookup list's filter so only the collected office ids are listed.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        // 岗位F7列表查询时限制已入职的数字员工岗位
        BasedataEdit positionF7 = this.getControl(KEY_POSITION);
        positionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The position lookup depends on the office chosen on the current card, so it is
            // cancelled with a tip until an office is set.
            int curIdx = model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY);
            DynamicObject office = (DynamicObject)model.getValue(KEY_OFFICE, curIdx);
            if (office == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择领域。", "FATVSEmployeeListPlugin_5", "fi-fatvs-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 该领域下所有已入职数字员工的岗位id
            QFilter empFilter = new QFilter(KEY_ENTRYSTATUS, "=", "1").and(KEY_OFFICE, "=", office.get("id"));
            DynamicObjectCollection positionCol = QueryServiceHelper.query("fatvs_employee", KEY_POSITION, empFilter.toArray());
            Set<Object> positionIdSet = new HashSet<>(positionCol.size());
            for (DynamicObject position : positionCol) {
                positionIdSet.add(position.get(KEY_POSITION));
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter(KEY_OFFICE, "=", office.get("id")).and("id", "not in", positionIdSet);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Onboards the employee on card row curIdx: it validates office and position, requires the
     * office to have an unlocked skill, gives the employee every free skill of the position, and
     * marks the employee entered before refreshing the cards.
     */
    private void quickEntry(IFormView view, IDataModel model, int curIdx) {
        DynamicObject office = (DynamicObject)model.getValue(KEY_OFFICE, curIdx);
        DynamicObject position = (DynamicObject)model.getValue(KEY_POSITION, curIdx);
        if (office == null) {
            view.showTipNotification(ResManager.loadKDString("请选择领域。", "FATVSEmployeeListPlugin_4", "fi-fatvs-formplugin"));
            return;
        }
        if (position == null) {
            view.showTipNotification(ResManager.loadKDString("请选择虚拟职位。", "FATVSEmployeeListPlugin_11", "fi-fatvs-formplugin"));
            return;
        }

        Object officeId = office.get("id");
        Object positionId = position.get("id");
        QFilter officeSkillFilter = new QFilter(KEY_OFFICE, "=", officeId).and(KEY_UNLOCKSTATUS, "=", true);
        // With no unlocked skill in the office, a Yes/No confirm asks whether to pick another
        // office. No reverts the card through cancelEntry, while Yes leaves the entering panel
        // open for a new choice.
        if (!QueryServiceHelper.exists("fatvs_skill", officeSkillFilter.toArray())) {
            view.showConfirm(
                String.format(ResManager.loadKDString("%s没有已解锁技能，是否选择其它领域办理数字员工入职？", "FATVSEmployeeListPlugin_7", "fi-fatvs-formplugin"), office.get("name")),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALLBACK_ENTRY_CONFUSE, this));
            return;
        }
        // Position data comes from the cache, and its refskill rows list the position's skills.
        DynamicObject positionData = BusinessDataServiceHelper.loadSingleFromCache(positionId, "fatvs_position");
        DynamicObjectCollection skills = positionData.getDynamicObjectCollection(KEY_REFSKILL);
        int positionSkillCnt = skills.size();
        List<String> skillNameList = new ArrayList<>(positionSkillCnt);
        List<Long> skillIdList = new ArrayList<>(positionSkillCnt);
        List<String> dutyList = new ArrayList<>(3);
        for (DynamicObject skill : skills) {
            // Reads the property at index 1 of each refskill row and casts it to the skill object;
            // rows with no skill are skipped.
            DynamicObject skillDyo = (DynamicObject)skill.get(1);
            if (skillDyo == null) {
                continue;
            }
            DynamicObject empDyo = skillDyo.getDynamicObject(KEY_EMPLOYEE);
            boolean distributesStatus = skillDyo.getBoolean(KEY_DISTRIBUTESTATUS);
            boolean unlockStatus = skillDyo.getBoolean(KEY_UNLOCKSTATUS);
            // Only skills that have no employee and are not yet distributed are assigned. The
            // first three of them that are also unlocked become the duty text.
            if (empDyo == null && !distributesStatus) {
                String skillName = skillDyo.getString("name");
                skillNameList.add(skillName);
                skillIdList.add(skillDyo.getLong("id"));
                if (unlockStatus && dutyList.size() < 3) {
                    dutyList.add(skillName);
                }
            }
        }
        // Builds the tail of the success message: a full-width colon goes before the first name
        // and a full-width period after the last. After the later join, ["A","B"] reads "：A，B。"
        // and a single "A" reads "：A。". With no skills the tail is just "。".
        if (!skillNameList.isEmpty()) {
            skillNameList.set(0, '：' + skillNameList.get(0));
            int idx = skillNameList.size() - 1;
            skillNameList.set(idx, skillNameList.get(idx) + '。');
        } else {
            skillNameList.add("。");
        }
        // A new transaction covers the skill and employee updates, and try-with-resources closes
        // the handle on every exit path.
        try (final TXHandle txHandle = TX.requiresNew(FATVSEmployeeListPlugin.class.getName())) {
            Object empId = model.getValue(KEY_EMPLOYEE + "_id", curIdx);
            int empSkillCnt = 0;
            DynamicObject empDyo = BusinessDataServiceHelper.loadSingle(empId, "fatvs_employee");
            // If the employee record was deleted meanwhile, a message asks for a page refresh and
            // nothing is written.
            if (empDyo == null) {
                view.showMessage(ResManager.loadKDString("该形象已被删除，请刷新页面。", "FATVSEmployeeListPlugin_9", "fi-fatvs-formplugin"));
                return;
            }
            Object name = empDyo.get("name");
            try {
                Date nowTime = new Date();
                if (!skillIdList.isEmpty()) {
                    DynamicObject[] skillDyoArr = BusinessDataServiceHelper.load(skillIdList.toArray(), EntityMetadataCache.getDataEntityType("fatvs_skill"));
                    // The reported count is the number of skill records actually loaded, which is
                    // the number updated below.
                    empSkillCnt = skillDyoArr.length;
                    for (DynamicObject skill : skillDyoArr) {
                        skill.set(KEY_EMPLOYEE, empId);
                        skill.set(KEY_DISTRIBUTESTATUS, true);
                        skill.set(KEY_DISTRIBUTETIME, nowTime);
                    }
                    SaveServiceHelper.update(skillDyoArr);
                    // Skill warnings for the assigned skills, the employee and the position are
                    // updated on a background task of type FATVS_UPDATE_SKILL_WARN.
                    FATVSWarnUpdateEmployeeRunnable runnable = new FATVSWarnUpdateEmployeeRunnable(skillIdList, empId, positionId);
                    // 线程任务，更新技能预警
                    ThreadService.execute(runnable, TaskType.FATVS_UPDATE_SKILL_WARN);
                }
                // 绑定领域和岗位
                empDyo.set(KEY_OFFICE, officeId);
                // The employee is bound to the chosen office and position, set to entry status "1"
                // with the current time, and given the joined duty names.
                empDyo.set(KEY_POSITION, positionId);
                // 修改入职状态和入职时间
                empDyo.set(KEY_ENTRYSTATUS, "1");
                empDyo.set(KEY_ENTRYTIME, nowTime);
                empDyo.set(KEY_DUTY, String.join("、", dutyList));
                SaveServiceHelper.update(empDyo);
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback before rethrowing, so the skill
                // assignments and the employee update are undone together.
                txHandle.markRollback();
                throw ex;
            }
            // The message names the employee twice, then gives the skill count and the skill tail
            // built above.
            EmployeeHelper.showAfterEntry(view, empId, String.format(
                ResManager.loadKDString("恭喜%1$s入职成功。已为%2$s自动分配%3$d个技能%4$s", "FATVSEmployeeListPlugin_6", "fi-fatvs-formplugin"), name,
                name, empSkillCnt , String.join("，", skillNameList)));
            // 刷新卡片列表
            refreshEmployeeShowEntry(view, model, null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is examined; its row index identifies the card whose
        // fields changed.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        int curIdx = changeData.getRowIndex();
        IDataModel model = this.getModel();

        if (KEY_OFFICE.equals(propertyName)) {
            Object position = model.getValue(KEY_POSITION, curIdx);
            // When a card's office is changed from an earlier value while a position is chosen,
            // the position is cleared, because the position lookup is scoped to the office.
            if (oldValue != null && position != null) {
                model.setValue(KEY_POSITION, null, curIdx);
            }
        }
    }

    /**
     * 操作里刷新、新增、删除和快速入职
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case KEY_ADDCARD:
                // 打开列表F7，选取形象
                showAvatarList(view);
                break;
            case KEY_REFRESHCARD:
                refreshEmployeeShowEntry(view, model, null);
                break;
            case KEY_DELETECARD:
                // 打开确认窗口，确定是否删除卡片
                view.showConfirm(ResManager.loadKDString("删除选中形象卡片后将无法恢复，确定要删除吗？", "FATVSEmployeeListPlugin_3", "fi-fatvs-formplugin"), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_CARD, this));
                break;
            case KEY_QUICKENTRY:
                // Switches the current card into its entering state: the initial panel and the
                // entry and delete buttons are hidden, and the entering panel with OK and Cancel
                // is shown. cancelEntry reverses exactly this.
                int curIdx = model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY);
                CardEntry empEntry = this.getControl(KEY_EMPLOYEESHOWENTRY);
                empEntry.setChildVisible(false, curIdx, KEY_INITCARDFLEX, KEY_BTNENTRY, KEY_BTNDEL);
                empEntry.setChildVisible(true, curIdx, KEY_ENTRYINGCARDFLEX, KEY_BTNCANCEL, KEY_BTNOK);
                break;
            case KEY_SHOWDETAIL:
                // curIdx is the variable declared in the quickentry case; a switch shares one
                // scope, so here it is only reassigned.
                curIdx = model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY);
                showEmployeeDetail(view, model, curIdx);
                break;
            case KEY_MODIFYCARD:
                showEmployeeEdit(view, model);
                break;
            default:
                break;
        }
    }

    /**
     * 加载卡片中取消和入职按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Both buttons act on the card row that is current when the click arrives.
        int curIdx = model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY);
        switch (key) {
            case KEY_BTNCANCEL:
                cancelEntry(curIdx);
                break;
            case KEY_BTNOK:
                Object empId = model.getValue(KEY_EMPLOYEE + "_id", curIdx);
                // 入职流程决策
                if (EmployeeHelper.beforeEntry(view, empId, this)) {
                    quickEntry(view, model, curIdx);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        int curIdx = model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY);
        // Yes matters only for the delete confirm. No reverts the card for the
        // office-without-skills confirm and continues onboarding for the check-media confirm.
        if (MessageBoxResult.Yes == messageBoxResult) {
            // 点击“是”按钮触发事件
            if (CONFIRM_CALLBACK_DELETE_CARD.equalsIgnoreCase(actionId)) {
                deleteCard(model);
            }
        } else {
            // 点击“否”按钮触发事件
            if (CONFIRM_CALLBACK_ENTRY_CONFUSE.equalsIgnoreCase(actionId)) {
                cancelEntry(curIdx);
            } else if (CONFIRM_CALLBACK_CHECK_MEDIA.equals(actionId)) {
                quickEntry(this.getView(), model, curIdx);
            }
        }
    }

    /**
     * 取消入职
     */
    private void cancelEntry(int curIdx) {
        // Restores the initial layout of one card, undoing the quickentry operation's visibility
        // changes.
        CardEntry empEntry = this.getControl(KEY_EMPLOYEESHOWENTRY);
        empEntry.setChildVisible(true, curIdx, KEY_INITCARDFLEX, KEY_BTNENTRY, KEY_BTNDEL);
        empEntry.setChildVisible(false, curIdx, KEY_ENTRYINGCARDFLEX, KEY_BTNCANCEL, KEY_BTNOK);
    }

    /**
     * Removes the current card: the employee's added flag is set to false and saved, so the record
     * stays and can be added again through showAvatarList. The row is then deleted from the entry.
     */
    private void deleteCard(IDataModel model) {
        // 删除卡片时，需要将数字员工的added置为false
        int curIdx = model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY);
        Object id = model.getValue(KEY_EMPLOYEE + "_id", curIdx);
        DynamicObject empDyo = BusinessDataServiceHelper.loadSingle(id, "fatvs_employee");
        empDyo.set(KEY_ADDED, false);
        SaveServiceHelper.update(empDyo);
        model.deleteEntryRow(KEY_EMPLOYEESHOWENTRY, curIdx);
        CardEntry empEntry = this.getControl(KEY_EMPLOYEESHOWENTRY);
        int cnt = model.getEntryRowCount(KEY_EMPLOYEESHOWENTRY);
        // Row indexes shift after the deletion, so the layout of every remaining card is reapplied
        // from its employee's entrystatus.
        for (int idx = 0; idx < cnt; idx++) {
            DynamicObject dyo = (DynamicObject)model.getValue(KEY_EMPLOYEE, idx);
            String entryStatus = dyo.getString(KEY_ENTRYSTATUS);
            empEntry.setChildVisible(false, idx, KEY_BTNCANCEL, KEY_BTNOK, KEY_ENTRYINGCARDFLEX);
            if ("1".equals(entryStatus)) {
                empEntry.setChildVisible(false, idx, KEY_INITCARDFLEX, KEY_BTNENTRY);
                empEntry.setChildVisible(true, idx, KEY_BTNSHOWDETAIL, KEY_COMPLETEDCARDFLEX);
            } else {
                empEntry.setChildVisible(true, idx, KEY_INITCARDFLEX, KEY_BTNENTRY);
                empEntry.setChildVisible(false, idx, KEY_BTNSHOWDETAIL, KEY_COMPLETEDCARDFLEX);
            }
        }
        // The empty-list panel is shown only when no cards remain.
        this.getView().setVisible(cnt == 0, "flexpanelap6");
    }

    /**
     * 关闭表单视图时进行回调，处理形象选择列表和员工编辑页面的返回值
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CLOSE_CALLBACK_AVATAR_F7.equalsIgnoreCase(key)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            // The lookup is single-select, so only the first returned row is used; closing it
            // without a selection changes nothing.
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object id = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject empDyo = BusinessDataServiceHelper.loadSingle(id, "fatvs_employee");
            // The chosen employee is marked added and saved first, so later refreshes include it.
            empDyo.set(KEY_ADDED, true);
            SaveServiceHelper.update(empDyo);
            // The new card is inserted at index 0, matching the refresh rule that puts the
            // not-entered usertype "1" employee first. The avatar is used as stored, as refresh
            // does for usertype "1".
            model.createNewEntryRow(KEY_EMPLOYEESHOWENTRY, 0, null);
            model.setValue(KEY_EMPLOYEE, id, 0);
            model.setValue(KEY_AVATAR, empDyo.get(KEY_AVATAR), 0);
            model.setValue(KEY_AGE, String.format(ResManager.loadKDString("%s岁", "FATVSEmployeeListPlugin_0", "fi-fatvs-formplugin"),
                CalculateUtil.calculateAge(empDyo.getDate(KEY_BIRTHDAY))), 0);
            CardEntry empEntry = this.getControl(KEY_EMPLOYEESHOWENTRY);
            // A newly added employee has not entered yet, so only the initial panel and entry
            // button are visible.
            empEntry.setChildVisible(false, 0, KEY_BTNCANCEL, KEY_BTNOK, KEY_ENTRYINGCARDFLEX, KEY_BTNSHOWDETAIL, KEY_COMPLETEDCARDFLEX);
            empEntry.setChildVisible(true, 0, KEY_INITCARDFLEX, KEY_BTNENTRY);
            this.getView().setVisible(false, "flexpanelap6");
        } else if (CLOSE_CALLBACK_EMPLOYEE_EDIT.equalsIgnoreCase(key)) {
            String idStr = (String)returnData;
            long id;
            // An empty or zero id from the edit page means there is nothing to refresh.
            if (StringUtils.isEmpty(idStr) || (id = Long.parseLong(idStr)) == 0L) {
                return;
            }
            // 返回数据id不空时，刷新对应卡片
            int cnt = model.getEntryRowCount(KEY_EMPLOYEESHOWENTRY);
            for (int idx = 0; idx < cnt; idx++) {
                Object empId = model.getValue(KEY_EMPLOYEE + "_id", idx);
                if (empId.equals(id)) {
                    // Setting the employee to null and back to the same id makes the card reload
                    // the edited employee's data; the search stops at the first matching card.
                    model.setValue(KEY_EMPLOYEE, null, idx);
                    model.setValue(KEY_EMPLOYEE, id, idx);
                    return;
                }
            }
        }
    }

    /**
     * 打开自定义形象列表
     */
    private void showAvatarList(IFormView view) {
        // Adding is refused while any added usertype "1" employee has not entered yet, so at most
        // one such card waits at a time.
        QFilter filter = new QFilter(KEY_ADDED, "=", true).and(KEY_ENTRYSTATUS, "=", "0").and(KEY_USERTYPE, "=", "1");
        if (QueryServiceHelper.exists("fatvs_employee", filter.toArray())) {
            view.showTipNotification(ResManager.loadKDString("存在未办理入职的自定义形象，请先办理入职。", "FATVSEmployeeListPlugin_2", "fi-fatvs-formplugin"));
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
        // The lookup lists only enabled usertype "1" employees that are not added yet. It opens as
        // a modal 960 by 580 single-select list, and the selection returns through closedCallBack
        // under CLOSE_CALLBACK_AVATAR_F7.
        filterParam.getQFilters().add(new QFilter(KEY_ADDED, "=", false).and(KEY_USERTYPE, "=", "1").and("enable", "=", "1"));
        listShowParameter.setBillFormId("fatvs_image");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_AVATAR_F7));
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        view.showForm(listShowParameter);
    }

    /**
     * 打开数字员工编辑页面
     */
    private void showEmployeeEdit(IFormView view, IDataModel model) {
        // Opens the current card's employee for editing in a new main tab. Its return value
        // reaches closedCallBack under CLOSE_CALLBACK_EMPLOYEE_EDIT, which refreshes the matching
        // card.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("fatvs_employee");
        parameter.setPkId(model.getValue(KEY_EMPLOYEE + "_id", model.getEntryCurrentRowIndex(KEY_EMPLOYEESHOWENTRY)));
        parameter.setCaption(ResManager.loadKDString("数字员工信息配置", "FATVSEmployeeListPlugin_8", "fi-fatvs-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_EMPLOYEE_EDIT));
        view.showForm(parameter);
    }

    private void showEmployeeDetail(IFormView view, IDataModel model, int curIdx) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fatvs_employeedetail");
        Map<String, Object> customParams = parameter.getCustomParams();
        // The detail page receives the card employee's office id and employee id as custom
        // parameters and opens in a new main tab.
        DynamicObject empDyo = (DynamicObject)model.getValue(KEY_EMPLOYEE, curIdx);
        customParams.put("office", empDyo.get("office_id"));
        customParams.put("employee", empDyo.get("id"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

}
