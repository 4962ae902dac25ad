/*
 * Drives the employee form. The position F7 lists only positions of the chosen office that no
 * employee of that office with entrystatus "1" holds, and quick-adding a position passes the
 * office id on. On save, beforeDoOperation checks whether the position changed and, if so,
 * prepares the position's free skills and a result message. afterDoOperation, after a successful
 * save only, binds those skills to the employee, writes them, starts the warning task and shows
 * the message. The two instance fields carry this between the events, and the page cache carries
 * the saved id to beforeClosed.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.urge.helper.FATVSMultiLangHelper;
import kd.fi.fatvs.formplugin.warning.FATVSWarnUpdateEmployeeRunnable;

public class FATVSEmployeeFormPlugin extends AbstractFormPlugin implements BeforeQuickAddNewListener {

    /** 领域 key */
    private static final String KEY_OFFICE = "office";

    /** 岗位 key */
    private static final String KEY_POSITION = "position";

    /** 员工状态 key */
    private static final String KEY_ENTRYSTATUS = "entrystatus";

    /** 技能 key */
    private static final String KEY_REFSKILL = "refskill";

    /** 员工 key */
    private static final String KEY_EMPLOYEE = "employee";

    /** 入职时间 key */
    private static final String KEY_ENTRYTIME = "entrytime";

    /** 技能分配状态 key */
    private static final String KEY_DISTRIBUTESTATUS = "distributestatus";

    /** 技能分配时间 key */
    private static final String KEY_DISTRIBUTETIME = "distributetime";

    /** 页面缓存 key：员工 Id */
    private static final String PAGE_CACHE_EMPLOYEE_ID = "pageCacheEmployeeId";

    /** 向岗位快速新增页面传递领域 Id 的自定义参数 */
    private static final String PARAM_OFFICE_ID = "fatvs_office_id";

    /** 保存成功后写入的自动分配技能 */
    private DynamicObject[] distributedSkills;

    /** 保存成功后提示的技能自动分配结果 */
    private String distributeMessage;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // The image value must be set; the tenant's domain context URL replaces whatever comes
        // before /images.
        String imageUrl = (String) model.getValue("image");
        // usertype 为 0 时补全图片地址
        if ("0".equals(model.getValue("usertype"))) {
            // indexOf gives -1 when /images is absent and Math.max turns that into 0, so the whole
            // value is appended; a/b/images/p.png becomes the domain URL plus /images/p.png, while
            // p.png becomes the domain URL plus p.png.
            model.setValue("image", UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode()) + imageUrl.substring(Math.max(imageUrl.indexOf("/images"), 0)));
        }
        /*
            多语言字段处理
        */
        model.setValue("duty", FATVSMultiLangHelper.setLocaleValueDefault((OrmLocaleValue) model.getValue("duty")));
        // Values set while binding are not user edits, so the form is marked unchanged afterward.
        model.setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 岗位字段 F7 高级过滤
        BasedataEdit positionF7 = this.getControl(KEY_POSITION);
        // Listeners are added only when the form has a position control.
        if (positionF7 != null) {
            // Quick add on the position field goes to beforeQuickAddNew below.
            positionF7.addBeforeQuickAddNewListener(this);

            positionF7.addBeforeF7SelectListener(
                    beforeF7SelectEvent -> {
                        DynamicObject office = (DynamicObject) model.getValue(KEY_OFFICE);
                        // 领域为空，取消弹框
                        if (office == null) {
                            view.showTipNotification(
                                    ResManager.loadKDString(
                                            "请先选择领域。",
                                            "FATVSEmployeeFormPlugin_0",
                                            "fi-fatvs-formplugin",
                                            new Object[]{}));
                            // Cancelling keeps the F7 list from opening with no office to filter
                            // by.
                            beforeF7SelectEvent.setCancel(true);
                            return;
                        }
                        // 当前领域下已有员工占用的岗位
                        QFilter empFilter =
                                new QFilter(KEY_ENTRYSTATUS, "=", "1")
                                        .and(KEY_OFFICE, "=", office.get("id"));
                        // Reads stored employees, so this employee's saved record also counts when
                        // it matches, and its own saved position is left out of the list.
                        DynamicObjectCollection positionCol =
                                QueryServiceHelper.query(
                                        "fatvs_employee",
                                        KEY_POSITION,
                                        empFilter.toArray());
                        // The set drops repeats when several employees share a position.
                        Set<Object> positionIdSet = new HashSet<>(positionCol.size());
                        for (DynamicObject position : positionCol) {
                            positionIdSet.add(position.get(KEY_POSITION));
                        }
                        ListShowParameter showParameter =
                                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

                        // 配置过滤，领域与当前员工所在领域相同，ID 不等于已有员工的岗位 ID
                        QFilter qFilter =
                                new QFilter(KEY_OFFICE, "=", office.get("id"))
                                        .and(
                                                "id",
                                                "not in",
                                                positionIdSet);
                        // The office match and the exclusion of occupied positions go into one
                        // filter.
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            IDataModel model = this.getModel();
            // Reset on every save so a skipped or failed save cannot leave an earlier save's
            // skills or message for afterDoOperation.
            distributedSkills = null;
            distributeMessage = null;

            Object id = model.getValue("id");
            // 保存之后岗位
            Object positionId = model.getValue("position_id");

            // The stored copy holds the position from before this save; for an employee not yet
            // saved it is null.
            DynamicObject empDyoFromData = BusinessDataServiceHelper.loadSingleFromCache(id, model.getDataEntityType());
            // 若更新之前已存在岗位为当前岗位，或当前没有岗位，则跳过技能自动分配过程；新员工没有已存的岗位
            if ((empDyoFromData != null && positionId.equals(empDyoFromData.get("position_id"))) || Long.valueOf(0L).equals(positionId)) {
                return;
            }

            DynamicObject positionData =
                    BusinessDataServiceHelper.loadSingleFromCache(
                            positionId, "fatvs_position");
            // refskill is the position's skill multi-select; each entry row wraps one skill.
            DynamicObjectCollection skills = positionData.getDynamicObjectCollection(KEY_REFSKILL);

            int positionSkillCnt = skills.size();
            // 未分配技能名称集合
            List<String> skillNameList = new ArrayList<>(positionSkillCnt);
            // 未分配技能 Id 集合
            List<Long> skillIdList = new ArrayList<>(positionSkillCnt);

            for (DynamicObject skill : skills) {
                // 多选基础资料分录行中索引 1 为技能对象
                DynamicObject skillDyo = (DynamicObject) skill.get(1);
                DynamicObject empDyo = skillDyo.getDynamicObject(KEY_EMPLOYEE);
                boolean distributesStatus = skillDyo.getBoolean(KEY_DISTRIBUTESTATUS);
                // 若技能已存在一个对应员工，或已被分配，不对该技能进行重新分配
                if (empDyo == null && !distributesStatus) {
                    skillNameList.add(skillDyo.getString("name"));
                    skillIdList.add(skillDyo.getLong("id"));
                }
            }
            if (!skillNameList.isEmpty()) {
                // Punctuation is attached at the ends so the comma join gives a ready sentence
                // tail: skills A and B become ：A，B。 and with no free skill the tail is only 。
                skillNameList.set(0, '：' + skillNameList.get(0));
                int idx = skillNameList.size() - 1;
                skillNameList.set(idx, skillNameList.get(idx) + '。');
            } else {
                skillNameList.add("。");
            }

            // One timestamp serves as the distribute time of every skill and as the employee's new
            // entry time, which is saved with the employee.
            Date nowTime = new Date();
            int empSkillCnt = 0;

            // 没有可分配的技能时不进行更新操作
            if (!skillIdList.isEmpty()) {
                // 更新操作
                DynamicObject[] skillDyoArr = BusinessDataServiceHelper.load(skillIdList.toArray(), EntityMetadataCache.getDataEntityType("fatvs_skill"));
                // The count in the message is the number of skills actually loaded.
                empSkillCnt = skillDyoArr.length;
                for (DynamicObject skill : skillDyoArr) {
                    skill.set(KEY_DISTRIBUTESTATUS, Boolean.TRUE);
                    // Flag and time are set on the loaded copies only; nothing is written here.
                    skill.set(KEY_DISTRIBUTETIME, nowTime);
                }
                // The skills get the employee and are written, with the warning data, in
                // afterDoOperation, only when the employee save succeeds.
                distributedSkills = skillDyoArr;
            }
            // 更新入职时间，保存成功后提示技能自动分配结果
            model.setValue(KEY_ENTRYTIME, nowTime);
            Object name = model.getValue("name");
            // The message is built before the save but shown only after it succeeds; the name
            // fills both the first and second slots, the count the third and the punctuated name
            // list the fourth.
            distributeMessage = String.format(
                    ResManager.loadKDString(
                            "恭喜%1$s更换部门成功。已为%2$s自动分配%3$d个技能%4$s",
                            "FATVSEmployeeFormPlugin_1",
                            "fi-fatvs-formplugin",
                            new Object[0]),
                    name,
                    name,
                    empSkillCnt,
                    String.join("，", skillNameList));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)
                && args.getOperationResult().isSuccess()) {
            // Null when distribution was skipped or no free skill was found.
            if (distributedSkills != null) {
                // 新员工保存后才有 Id
                Object id = this.getModel().getValue("id");
                List<Long> skillIdList = new ArrayList<>(distributedSkills.length);
                for (DynamicObject skill : distributedSkills) {
                    skill.set(KEY_EMPLOYEE, id);
                    skillIdList.add(skill.getLong("id"));
                }
                // Skills are written only here, so a failed employee save leaves them unbound.
                SaveServiceHelper.update(distributedSkills);
                FATVSWarnUpdateEmployeeRunnable runnable =
                        new FATVSWarnUpdateEmployeeRunnable(skillIdList, id, this.getModel().getValue("position_id"));
                // The warning update is handed to ThreadService under
                // TaskType.FATVS_UPDATE_SKILL_WARN with the skill ids, employee id and position
                // id.
                ThreadService.execute(runnable, TaskType.FATVS_UPDATE_SKILL_WARN);
            }
            if (distributeMessage != null) {
                // Shown even with zero skills assigned, as long as the position changed.
                this.getView().showMessage(distributeMessage);
            }
            // Keeps the id of the last successful save for beforeClosed.
            this.getView()
                    .getPageCache()
                    .put(PAGE_CACHE_EMPLOYEE_ID, this.getModel().getValue("id").toString());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Until a save succeeds, nothing is put under this cache key.
        IFormView view = this.getView();
        // Returns the id of the employee saved on this page.
        view.returnDataToParent(view.getPageCache().get(PAGE_CACHE_EMPLOYEE_ID));
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        BasedataEdit baseData = (BasedataEdit) event.getSource();
        String key = baseData.getKey();
        FormShowParameter showParam = event.getShowParameter();
        // 若当前岗位快速新增，已提前选了领域，可直接传递领域到岗位编辑页快速新增
        if (KEY_POSITION.equals(key)) {
            // Nothing is passed when no office is chosen or its id is not positive.
            Long officeId = (Long) this.getModel().getValue("office_id");
            if (officeId != null && officeId > 0) {
                // Sent as text; PositionEditPlugin.afterCreateNewData parses it back with
                // Long.parseLong on a new position.
                showParam.setCustomParam(PARAM_OFFICE_ID, officeId.toString());
            }
            // 以模态窗口打开快速新增页面
            showParam.getOpenStyle().setShowType(ShowType.Modal);
        }
    }
}
