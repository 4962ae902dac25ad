/*
 * Drives a digital employee detail page: a header of profile labels, efficiency labels for either
 * all time or the current month, a weekly count label, and a card grid with one card per skill.
 * Platform events start each step. On creation, custom show parameters are applied and then
 * everything is filled. The refresh button and employee changes rerun the full fill through
 * myRefresh, office changes choose an employee through changeOffice, and tab switches recompute
 * only the period statistics. Every fill method reads the employee_id field of the data entity and
 * falls back to placeholders when it is zero. The page cache key historyId carries an employee id
 * across a rejected office change.
 */
package kd.fi.fatvs.formplugin.employee;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.employee.helper.EmployeeDetailHelper;
import kd.fi.fatvs.business.office.helper.OfficeDataHelper;
import kd.fi.fatvs.common.enums.EmployeeVoiceTypeEnum;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 * EmployeeDetailPlugin .
 * 数字员工详情界面.
 */
public class EmployeeDetailPlugin extends AbstractListPlugin implements TabSelectListener, HyperLinkClickListener {


    /**
     * Makes this plugin the item-click and hyperlink listener of the card grid, so clicks on a
     * card's name2 hyperlink reach hyperLinkClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid cardEntryGrid = this.getControl("entryentity");
        cardEntryGrid.addItemClickListener(this);
        cardEntryGrid.addHyperClickListener(this);
    }

    /**
     * Routes the toolbar to itemClick and the date tab to tabSelected, and attaches the listener
     * that blocks or filters the employee picker by the selected office.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = this.getView().getControl("tabap_date");
        tab.addTabSelectListener(this);
        BasedataEdit employeeEdit = this.getControl("employee");
        employeeEdit.addBeforeF7SelectListener(getEmployeeBeforeF7SelectListener());
    }

    /**
     * 月总切tab
     *
     * @param event tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        // Only the skill counts and deal amounts depend on the period, so a tab switch recomputes
        // just those; the header, weekly label and skill cards stay as they are.
        switch (subTabKey) {
            case "tabap_total":
                // total
                this.setTotalInfo();
                break;
            case "tabap_month":
                // month
                this.setMonthInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 工具栏按钮点击，刷新按钮触发整体刷新
     *
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every other toolbar item is ignored here; only refresh reloads the page.
        switch (itemKey) {
            case "refresh":
                myRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // An office change can end by setting the employee field in changeOffice, and that
        // employee change is what reloads the page through myRefresh.
        switch (name) {
            case "office":
                changeOffice(e);
                break;
            case "employee":
                myRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Show parameters are applied before the fill methods so that they read the passed-in
        // employee rather than an empty field.
        processShowFormData();
        this.setEmployeeInfo();
        // A new page starts with all-time figures, and the weekly label is always filled next.
        this.setTotalInfo();
        this.setWeeklyInfo();
        // 技能集合信息
        this.setList();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String source = hyperLinkClickEvent.getFieldName();
        if ("name2".equals(source)) {
            // The clicked card is taken from the grid's current row; its id field holds the skill
            // id that setList wrote into that row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            long id = rowEntity.getLong("id");
            showTechDetailView(id);
        }
    }

    /**
     * Rebuilds the skill cards. It loads the employee's skills as a map keyed by skill id,
     * collects flag ids per skill and across all skills so that one getSkillFlag call resolves
     * every flag name, and loads run data for all skill ids. It then creates one row per skill and
     * fills each row in map iteration order. Rows are cleared first, so a zero employee or an
     * empty skill map leaves an empty grid.
     */
    private void setList() {
        this.getModel().deleteEntryData("entryentity");
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        if (employee_id == 0L) {
            return;
        }
        // Keys are cast to Long when rows are filled, so the helper's map must use Long skill ids.
        Map<Object, DynamicObject> employAllTechLoad = EmployeeDetailHelper.getEmployAllTechLoad(employee_id, "1");
        if (CollectionUtils.isEmpty(employAllTechLoad)) {
            this.getView().updateView("entryentity");
            return;
        }
        Set<Object> skillIds = employAllTechLoad.keySet();
        // 组装技能与标签id
        Set<Map.Entry<Object, DynamicObject>> entries = employAllTechLoad.entrySet();
        Iterator<Map.Entry<Object, DynamicObject>> iterator = entries.iterator();
        // skill_flag keeps each skill's own flag ids for its card, while flagIdsAll merges them
        // without duplicates for the single name lookup.
        Map<Object, Set<Long>> skill_flag = new HashMap<>(16);
        Set<Long> flagIdsAll = new HashSet<>();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            Object key = next.getKey();
            DynamicObject value = next.getValue();
            DynamicObjectCollection flagCollection = value.getDynamicObjectCollection("skillflag");
            Set<Long> flagIds = new HashSet<>();
            for (DynamicObject dy : flagCollection) {
                long fbasedataid_id = dy.getLong("fbasedataid_id");
                flagIds.add(fbasedataid_id);
                flagIdsAll.add(fbasedataid_id);
            }
            skill_flag.put(key, flagIds);
        }
        // 标签数据
        Map<Object, DynamicObject> skillFlag = EmployeeDetailHelper.getSkillFlag(flagIdsAll);
        // 技能运行数据
        Map<Long, List<DynamicObject>> skillOperationData = EmployeeDetailHelper.getSkillOperationData(skillIds);
        // 新增行
        this.getModel().batchCreateNewEntryRow("entryentity", employAllTechLoad.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        int index = 0;
        // A second iterator over the same unchanged entry set visits the skills in the same order
        // as the first loop, which keeps index matched to the row being filled.
        Iterator<Map.Entry<Object, DynamicObject>> iterator2 = entries.iterator();
        while (iterator2.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator2.next();
            Long skillId = (Long) next.getKey();
            DynamicObject dy = next.getValue();
            DynamicObject dynamicObject = entryEntity.get(index);
            // A locked skill gets the grey card style and checkboxfield set to true; an unlocked
            // skill gets checkboxfield set to false.
            boolean unlockstatus = dy.getBoolean("unlockstatus");
            if (!unlockstatus) {
                // 如果未解锁，则不操作对应条目（禁用）
                Map<String, Object> stringObjectMap = this.setCardEnableStyle();
                entryGrid.setCustomProperties("entryentity",  index, stringObjectMap);
                dynamicObject.set("checkboxfield", true);
            } else {
                dynamicObject.set("checkboxfield", false);
            }

            if (!CollectionUtils.isEmpty(skillOperationData)) {
                List<DynamicObject> runTimeData = skillOperationData.get(skillId);
                if (!CollectionUtils.isEmpty(runTimeData)) {
                    // The run record with the latest begintime is used; the list is non-empty
                    // here, so max always holds a value.
                    Optional<DynamicObject> max = runTimeData.stream().max((s, v) -> s.getDate("begintime").compareTo(v.getDate("begintime")));
                    DynamicObject dynamicObjectRuntimeData = max.get();
                    DynamicObjectCollection entryentity = dynamicObjectRuntimeData.getDynamicObjectCollection("entryentity");
                    if (unlockstatus && !CollectionUtils.isEmpty(entryentity)) {
                        // 如果解锁的话才赋值必要参数
                        int i = 0;
                        for (DynamicObject dy1 : entryentity) {
                            if (i >= 3) {
                                break;
                            }
                            dynamicObject.set("key11" + i, dy1.getString("paramname"));
                            dynamicObject.set("value22" + i, dy1.getString("paramvalue"));
                            i++;
                        }
                    }
                }
            }
            dynamicObject.set("id", skillId);
            dynamicObject.set("name2", dy.getString("name"));
            StringBuilder flagStr = new StringBuilder();
            // The first loop put an entry for every skill id into skill_flag, so each skill has a
            // set here, possibly empty.
            Set<Long> longs = skill_flag.get(skillId);
            for (Long flagId : longs) {
                DynamicObject flagDy = skillFlag.get(flagId);
                flagStr.append(flagDy.getString("name")).append('、');
            }
            // The trailing separator is cut. For example, flags A and B build "A、B、", which
            // becomes "A、B"; a skill with no flags gets "".
            dynamicObject.set("description2", flagStr.toString().isEmpty() ? "" : flagStr.substring(0, flagStr.length() - 1));
            String picturefield = dy.getString("picturefield");
            // 动态url
            if (StringUtils.isNotBlank(picturefield) && (picturefield.contains("icons") || picturefield.contains("/kingdee"))) {
                String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                if (picturefield.contains("icons")) {
                    picturefield = webUrl + picturefield.substring(Math.max(picturefield.indexOf("/icons"), 0));
                } else {
                    picturefield = webUrl + picturefield.substring(Math.max(picturefield.indexOf("/kingdee"), 0));
                }
            } else if (StringUtils.isNotBlank(picturefield) && !picturefield.startsWith("http")) {
                picturefield = UrlService.getImageFullUrl(picturefield);
            }
            dynamicObject.set("picturefield", picturefield);

            index++;
        }
        // Row values set on the model reach the client only after this update.
        this.getView().updateView("entryentity");
    }

    /**
     * Full reload for the current employee: header, statistics for the visible tab, weekly count
     * and skill cards.
     */
    private void myRefresh() {
        // The view is refreshed first, and the labels are then set by the fill methods that follow
        // it.
        this.getView().updateView();
        this.setEmployeeInfo();
        // 获取数字员工技能信息，需要根据具体的tab选中影响
        String tabSelected = getTabSelected();
        // Only the statistics of the tab now showing are recomputed; every key other than
        // tabap_month gets the all-time figures.
        if (tabSelected.equals("tabap_month")) {
            // 影响月累计值
            this.setMonthInfo();
        } else {
            // 影响总累计值
            this.setTotalInfo();
        }
        this.setWeeklyInfo();
        // 技能集合信息
        this.setList();

    }

    private String getTabSelected() {
        Tab tabap_date = this.getControl("tabap_date");
        return tabap_date.getCurrentTab();
    }

    /**
     * Handles a new office value. A cleared office drops historyId. If the new office has no
     * onboarded employee (entrystatus "1"), the current employee id goes into historyId, the
     * office is set back to its old value, and a tip names the office. Setting it back is itself
     * an office change, so this runs again for the old office, finds historyId and restores the
     * previous employee, then removes the key. Otherwise the office's first employee is chosen.
     */
    private void changeOffice(PropertyChangedArgs e) {
        DynamicObject office = this.getModel().getDataEntity().getDynamicObject("office");
        if (null == office) {
            this.getModel().setValue("office", null);
            this.getView().updateView("office");
            this.getView().getPageCache().remove("historyId");
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        // The first change row carries the office value from before this edit, which is what gets
        // restored on rejection.
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
        QFilter qFilter = new QFilter("office", "=", office.getLong("id"));
        qFilter.and("entrystatus", "=", "1");
        IPageCache pageCache = this.getView().getPageCache();
        // At most one row, ordered by id, is fetched, so the default employee is the onboarded
        // employee with the lowest id in that office.
        DynamicObjectCollection query = QueryServiceHelper.query("fatvs_employee", "id", qFilter.toArray(), "id", 1);
        if (null == query || query.isEmpty()) {
            long employee = this.getModel().getDataEntity().getLong("employee_id");
            pageCache.put("historyId", String.valueOf(employee));
            this.getModel().setValue("office", oldValue);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s暂无数字员工，请联系管理员为%2$s办理数字员工入职。", "EmployeeDetailPlugin_4", "fi-fatvs-formplugin", new Object[0]), office.getString("name"), office.getString("name")));
        } else {
            String historyId = pageCache.get("historyId");
            // A blank historyId means no rejected change is pending, so the office's default
            // employee is used.
            if (StringUtils.isBlank(historyId)) {
                this.getModel().setValue("employee", query.get(0).getLong("id"));
            } else {
                this.getModel().setValue("employee", Long.parseLong(historyId));
                pageCache.remove("historyId");
            }
        }
    }

    /**
     * Both parameters are optional. The employee is applied after the office, so a passed employee
     * is the value left in the field.
     */
    private void processShowFormData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object office = parameter.getCustomParam("office");
        Object employee = parameter.getCustomParam("employee");
        if (!Objects.isNull(office)) {
            this.getModel().setValue("office", office);
        }
        if (!Objects.isNull(employee)) {
            this.getModel().setValue("employee", employee);
        }
    }

    /**
     * Shows the sum of totalcount over the run data for the employee, within the range the two
     * DateUtils calls compute from the current date. A zero employee, no rows, or a sum at or
     * below zero shows "0"; any other sum is formatted with DECIMAL_FORMAT1.
     */
    private void setWeeklyInfo() {
        // 获取当前员工id，为0则返回0，否则根据员工id获取对应数据
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        Label label_eff_data4 = this.getControl("label_eff_data4");
        if (employee_id == 0L) {
            // 设置为0
            label_eff_data4.setText("0");
            return;
        }
        Date firstWeekDay = DateUtils.getFirstDayTime(new Date(), 7);
        Date lastWeekDay = DateUtils.getLastDayTime(new Date(), 1);
        DynamicObjectCollection employAllRunData = EmployeeDetailHelper.getEmployAllRunData(firstWeekDay, lastWeekDay, employee_id);
        // 值加一起得到新的值
        BigDecimal total1 = BigDecimal.ZERO;
        for (DynamicObject dy : employAllRunData) {
            total1 = total1.add(dy.getBigDecimal("totalcount"));
        }
        // 设置值
        if (total1.compareTo(BigDecimal.ZERO) <= 0) {
            label_eff_data4.setText("0");
        } else {
            label_eff_data4.setText(AmountHelper.DECIMAL_FORMAT1.format(total1));
        }
    }

    /**
     * Fills the header from the employee record. A zero id or a missing record shows the
     * placeholders. An employee who is not onboarded gets an error notice, and the labels keep
     * their previous text.
     */
    private void setEmployeeInfo() {
        // 数字员工
        long employeeId = this.getModel().getDataEntity().getLong("employee_id");
        if (0L == employeeId) {
            setEmployeeInfoNull();
            return;
        }
        DynamicObject employee = BusinessDataServiceHelper.loadSingle(employeeId, "fatvs_employee");
        if (Objects.isNull(employee)) {
            setEmployeeInfoNull();
            return;
        }
        // 未入职的数字员工不显示
        String entrystatus = employee.getString("entrystatus");
        if (!"1".equals(entrystatus)) {
            this.getView().showErrorNotification("employee never entry");
            return;
        }
        // 月最佳
        Long employeeFromCache = OfficeDataHelper.getStarEmployeeFromCache();
        // The cached Long is unboxed to compare it with the primitive id, and only a match shows
        // the monthly best flag.
        if (employeeFromCache == employeeId) {
            this.getView().setVisible(Boolean.TRUE, "monthbestflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "monthbestflex");
        }
        Date entrytime = employee.getDate("entrytime");
        Label duration = this.getControl("duration");
        if (!Objects.isNull(entrytime)) {
            // The entry time's toString form is handed to DateUtils.getDaysOfYear, and its result
            // is shown as the duration text.
            String daysOfYear = DateUtils.getDaysOfYear(entrytime.toString());
            duration.setText(daysOfYear);
        } else {
            duration.setText("");
        }
        Image image = this.getControl("image");
        String usertype = employee.getString("usertype");
        String avatar = employee.getString("avatar");
        // avatar
        if (!StringUtils.isEmpty(avatar)) {
            if ("0".equals(usertype)) {
                String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                avatar = webUrl + avatar.substring(Math.max(avatar.indexOf("/images"), 0));
            } else if (!avatar.startsWith("http")) {
                avatar = UrlService.getImageFullUrl(avatar);
            }
        }
        image.setUrl(avatar);
        Label employeename = this.getControl("employeename");
        employeename.setText(employee.getString("name"));
        DynamicObject voice = employee.getDynamicObject("voice");
        if (!Objects.isNull(voice)) {
            // The voice is reloaded from cache by its key and entity name to read its type. A type
            // with no matching enum value leaves the voice label unchanged.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(voice.getPkValue(), voice.getDataEntityType().getName());
            String type = dynamicObject.getString("type");
            EmployeeVoiceTypeEnum eVoiceByValue = EmployeeVoiceTypeEnum.getEVoiceByValue(type);
            if (!Objects.isNull(eVoiceByValue)) {
                Label voiceLab = this.getControl("voice");
                voiceLab.setText(eVoiceByValue.getName());
            }
        } else {
            Label voiceLab = this.getControl("voice");
            voiceLab.setText("-");
        }
        Label motto = this.getControl("motto");
        motto.setText(employee.getString("motto"));
        Label duty = this.getControl("duty");
        duty.setText(employee.getString("duty"));
        String workNumber = employee.getString("number");
        // A blank work number hides the whole work-number panel rather than showing an empty
        // label.
        if (StringUtils.isBlank(workNumber)) {
            this.getView().setVisible(Boolean.FALSE,"worknumberflex");
        } else {
            Label worknumber = this.getControl("worknumber");
            worknumber.setText(workNumber);
            this.getView().setVisible(Boolean.TRUE,"worknumberflex");
        }
        Label positionname = this.getControl("positionname");
        long positionId = employee.getLong("position_id");
        // An employee without a position clears the label; a position id whose record cannot be
        // loaded leaves the label's previous text.
        if (0L == positionId) {
            positionname.setText("");
            return;
        }
        DynamicObject position = BusinessDataServiceHelper.loadSingle(positionId, "fatvs_position");
        if (!Objects.isNull(position)) {
            positionname.setText(position.getString("name"));
        }
    }

    /**
     * Sets every header label to "-" except the position name, which becomes empty. It also clears
     * the image and hides the monthly best flag; the work-number panel's visibility is left as it
     * was.
     */
    private void setEmployeeInfoNull() {
        Label duration = this.getControl("duration");
        duration.setText("-");
        Image image = this.getControl("image");
        image.setUrl(null);
        this.getView().setVisible(Boolean.FALSE, "monthbestflex");
        Label employeename = this.getControl("employeename");
        employeename.setText("-");
        Label voice = this.getControl("voice");
        voice.setText("-");
        Label motto = this.getControl("motto");
        motto.setText("-");
        Label duty = this.getControl("duty");
        duty.setText("-");
        Label worknumber = this.getControl("worknumber");
        worknumber.setText("-");
        Label positionname = this.getControl("positionname");
        positionname.setText("");
    }

    /**
     * All-time figures: counts every unlocked skill and sums run data with no date range.
     */
    private void setTotalInfo() {
        this.setTechInfo(Boolean.FALSE);
        this.setDealAmount(Boolean.FALSE);
    }

    /**
     * Current-month figures: counts skills unlocked this month and sums run data within this
     * month.
     */
    private void setMonthInfo() {
        this.setTechInfo(Boolean.TRUE);
        this.setDealAmount(Boolean.TRUE);
    }

    /**
     * Shows "unlocked/total" across two labels. For example, 5 skills with 3 unlocked give "3/"
     * and "5". In month mode only skills unlocked with an unlocktime in the current month are
     * counted, but the denominator stays at all 5 skills. No employee or no skills shows "-/" and
     * "-".
     */
    private void setTechInfo(boolean isMonth) {
        Label label_eff_data0 = this.getControl("label_eff_data0");
        Label label_eff_data01 = this.getControl("label_eff_data01");
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        if (0L == employee_id) {
            // 技能
            label_eff_data0.setText("-/");
            label_eff_data01.setText("-");
            return;
        }
        DynamicObjectCollection employAllTech = EmployeeDetailHelper.getEmployAllTech(employee_id);
        if (employAllTech.isEmpty()) {
            label_eff_data0.setText("-/");
            label_eff_data01.setText("-");
        } else {
            int i = (int) employAllTech.stream().filter(dynamicObject -> dynamicObject.getBoolean("unlockstatus")).count();
            if (isMonth) {
                // unlocktime is read only for unlocked skills, because && short-circuits before
                // the date check.
                i = (int) employAllTech.stream().filter(dynamicObject -> dynamicObject.getBoolean("unlockstatus") && DateUtils.isThisMonth(dynamicObject.getDate("unlocktime").getTime())).count();
            }
            label_eff_data0.setText(i + "/");
            label_eff_data01.setText(String.valueOf(employAllTech.size()));
        }
    }

    /**
     * Sums totalcount, peoplework and savemoney over the run data. Each AmountHelper formatter
     * returns a number and a unit joined by a space, which is split into a value label and a unit
     * label. A blank formatter result leaves that pair unchanged. With no employee or no rows,
     * each pair shows "0" with its default unit.
     */
    private void setDealAmount(boolean isMonth) {
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        Label label_eff_data1 = this.getControl("label_eff_data1");
        Label label_eff_unit1 = this.getControl("label_eff_unit1");

        Label label_eff_data2 = this.getControl("label_eff_data2");
        Label label_eff_unit2 = this.getControl("label_eff_unit2");

        Label label_eff_data3 = this.getControl("label_eff_data3");
        Label label_eff_unit3 = this.getControl("label_eff_unit3");
        if (0L == employee_id) {
            // 事项
            label_eff_data1.setText("0");
            label_eff_unit1.setText(ResManager.loadKDString("条", "FatvsAppIndexFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));

            // 人效
            label_eff_data2.setText("0");
            label_eff_unit2.setText(ResManager.loadKDString("人天", "FatvsAppIndexFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));

            label_eff_data3.setText("0");
            label_eff_unit3.setText(ResManager.loadKDString("元", "FatvsAppIndexFormPlugin_4", "fi-fatvs-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection employAllRunData;
        if (isMonth) {
            // Offset 0 asks DateUtils for the first and last day of the current month, which bound
            // the run-data query.
            Date firstMonthDay = DateUtils.getFirstMonthDay(new Date(), 0);
            Date lastMonthDay = DateUtils.getLastMonthDay(new Date(), 0);
            employAllRunData = EmployeeDetailHelper.getEmployAllRunData(firstMonthDay, lastMonthDay, employee_id);
        } else {
            employAllRunData = EmployeeDetailHelper.getEmployAllRunData(employee_id);
        }
        if (employAllRunData.isEmpty()) {
            label_eff_data1.setText("0");
            label_eff_unit1.setText(ResManager.loadKDString("条", "FatvsAppIndexFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
            label_eff_data2.setText("0");
            label_eff_unit2.setText(ResManager.loadKDString("人天", "FatvsAppIndexFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
            label_eff_data3.setText("0");
            label_eff_unit3.setText(ResManager.loadKDString("元", "FatvsAppIndexFormPlugin_4", "fi-fatvs-formplugin", new Object[0]));
        } else {
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal peoplework = BigDecimal.ZERO;
            BigDecimal savemoney = BigDecimal.ZERO;
            for (DynamicObject dy : employAllRunData) {
                total = total.add(dy.getBigDecimal("totalcount"));
                peoplework = peoplework.add(dy.getBigDecimal("peoplework"));
                savemoney = savemoney.add(dy.getBigDecimal("savemoney"));
            }
            //total
            String strTotal = AmountHelper.getStrTotal(total, " ");
            if (StringUtils.isNotBlank(strTotal)) {
                String[] sp = strTotal.split(" ");
                label_eff_data1.setText(sp[0]);
                label_eff_unit1.setText(sp[1]);
            }
            //刷新节省人力
            String peopleworkStr = AmountHelper.getStrPeopleWork(peoplework, " ");
            if (StringUtils.isNotBlank(peopleworkStr)) {
                String[] sp = peopleworkStr.split(" ");
                label_eff_data2.setText(sp[0]);
                label_eff_unit2.setText(sp[1]);
            }
            //刷新节省金额
            String savemoneyStr = AmountHelper.getStrSaveMoney(savemoney, " ");
            if (StringUtils.isNotBlank(savemoneyStr)) {
                String[] sp = savemoneyStr.split(" ");
                label_eff_data3.setText(sp[0]);
                label_eff_unit3.setText(sp[1]);
            }
        }

    }

    /**
     * Opens the skill detail form in a new main tab, in view status, with skillId as a custom
     * parameter. It does so only if the skill loads and is unlocked; otherwise it shows a tip. The
     * lock state is read from the reloaded skill record, not from the card.
     */
    private void showTechDetailView(Object primaryKeyValue) {
        DynamicObject fatvsSkill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "fatvs_skill");
        if (!Objects.isNull(fatvsSkill) && fatvsSkill.getBoolean("unlockstatus")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fatvs_skill_detail");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(String.format(ResManager.loadKDString("%s技能详情", "EmployeeDetailPlugin_1", "fi-fatvs-formplugin", new Object[0]), fatvsSkill.getString("name")));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setCustomParam("skillId", primaryKeyValue);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未解锁无法查看技能详情。", "EmployeeDetailPlugin_3", "fi-fatvs-formplugin", new Object[0]));
        }
    }

    private BeforeF7SelectListener getEmployeeBeforeF7SelectListener() {
        // officeIsNull shows its tip and cancels the picker when no office is set; the office
        // filter is still added either way.
        return event -> {
            event.setCancel(officeIsNull());
            // 获取选择的领域id
            long aLong = this.getModel().getDataEntity().getLong("office_id");
            // 数据范围
            QFilter filter = new QFilter("office", "=", aLong);
            filter.and("entrystatus", "=", "1");
            event.addCustomQFilter(filter);
        };
    }

    /**
     * Returns true after showing a tip when the office field is empty, which the employee picker
     * uses to cancel itself.
     */
    private boolean officeIsNull() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object office = model.getValue("office");
        if (office == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择领域。", "EmployeeDetailPlugin_0", "fi-fatvs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Builds the custom properties for a locked card: a background colour for each of three card
     * panels, keyed by panel name under "bc". setList applies it to that card's row index.
     */
    private Map<String, Object> setCardEnableStyle() {
        String bc0 = "#F0F0F0";
        String bc1 = "#FAFAFA";
        Map<String, Object> root = new HashMap<>();
        Map<String, String> common0 = Collections.singletonMap("bc", bc0);
        Map<String, String> common1 = Collections.singletonMap("bc", bc1);
        root.put("cardentryflexpanelap1", common0);
        root.put("cardentryflexpanelap2", common1);
        root.put("cardflexpanelap555", common1);
        return root;
    }
}
