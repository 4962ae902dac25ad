/*
 * Drives the skill edit form: it locks identity fields on load, limits the unlock-type options by
 * source system and shows only the permission field that fits the chosen unlock type. It also
 * checks saves, caps the recommended-question rows, and returns to the parent form after a
 * successful save. The unlock type ties the handlers together: updateControlEnable and
 * propertyChanged fill its option list from the source system, and setControlVisible reads it to
 * decide which of licgroup and mulbelongapp is shown. updateDelColor runs after binding and after
 * every operation, so the delete link looks disabled exactly when beforeDoOperation would refuse a
 * delete.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.urge.helper.FATVSMultiLangHelper;
import kd.fi.fatvs.common.enums.SkillUnlockTypeEnum;

/**
 * @description 技能编辑插件
 */
public class SkillEditPlugin extends AbstractBillPlugIn implements ClickListener {

    /**
     * Source-system number compared against the sourcesystem base data's "number" field to choose
     * the full unlock-type list.
     */
    private static final String KINGDEE_IERP = "KDIERP";
    private static final String ADD_ENTRY = "newentry";
    private static final String DEL_ENTRY = "deleteentry";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Key of the delete-row control whose font colour updateDelColor rewrites.
     */
    private static final String DELFLAG = "delentry";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 锁定所属领域，金蝶系统
        getView().setEnable(Boolean.FALSE, "number", "office", "sourcesystem");
        // 内置技能编辑规则
        updateControlEnable();
        // 控制权限管控控件
        setControlVisible();
    }

    /**
     * Runs after data load: gives a KDIERP source system the feature/app options and locks
     * unlocktype for any other or empty source system. Preset skills then have nearly every basic
     * field disabled.
     */
    private void updateControlEnable() {
        Boolean preset = (Boolean) this.getModel().getValue("preset");
        // 金蝶系统
        DynamicObject sourceSystem = (DynamicObject) this.getModel().getValue("sourcesystem");
        ComboEdit comboEdit = this.getControl("unlocktype");
        // 权限管控分类
        if (sourceSystem != null && StringUtils.equals(sourceSystem.get("number").toString(), KINGDEE_IERP)) {
            comboEdit.setComboItems(getKingdeeUnlockTypeComboEdit());
        } else {
            // 否则，锁定改字段
            getView().setEnable(Boolean.FALSE, new String[]{"unlocktype"});
        }

        // Applies after the source-system branch, so a preset skill stays locked even when that
        // branch had left unlocktype enabled.
        if (preset) {
            getView().setEnable(Boolean.FALSE, new String[]{
                    "picturefield","number", "name", "sourcesystem", "office", "skillflag", "displaymode",
                    "unlocktype", "mulbelongapp", "licgroup","preset", "unlockstatus",
                    "skillvalue","bgcolor","gptclasspath", "guidelang","dialogueskill","description"
            });
        }



    }


    /**
     * Greys the delete link when the entry holds exactly one row, matching the rule that the last
     * row cannot be deleted; with two or more rows it uses the normal link colour.
     */
    private void updateDelColor() {
        Map<String, Object> map = new HashMap<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        // Checks only for a size of 1; an empty entry gets the link colour.
        map.put("fc", entryEntity.size() == 1 ? "var(--disabled-color)" : "var(--container-baritem-text-color,var(--link-color))");

        this.getView().updateControlMetadata(DELFLAG, map);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        switch (key) {
            // 权限管控分类事件
            case "sourcesystem":
                ComboEdit comboEdit = this.getControl("unlocktype");
                DynamicObject sourceSystem = (DynamicObject) this.getModel().getValue("sourcesystem");
                if (sourceSystem == null){
                    return;
                }

                if (StringUtils.equals(sourceSystem.get("number").toString(), KINGDEE_IERP)) {

                    // KDIERP skills choose their apps freely, so the app field is re-enabled and
                    // emptied, and feature control becomes the default.
                    view.setEnable(true, "mulbelongapp");
                    comboEdit.setComboItems(getKingdeeUnlockTypeComboEdit());
                    model.setValue("mulbelongapp", new String[]{});
                    // 权限管控方式默认特性管控
                    model.setValue("unlocktype", SkillUnlockTypeEnum.FEATURE.getValue());

                } else {
                    // Any other source system gets this single fixed app id, and the field is
                    // disabled and hidden so the user cannot change it.
                    String[] appIds = new String[] { "2CVM/XY03SVB" };
                    model.setValue("mulbelongapp", appIds);
                    view.setEnable(false, "mulbelongapp");
                    comboEdit.setComboItems(getOtherSystemUnlockTypeComboEdit());
                    view.setVisible(Boolean.FALSE,new String[]{"mulbelongapp"});
                    // 默认异构管控
                    model.setValue("unlocktype", SkillUnlockTypeEnum.ISOMERISM.getValue());
                }
                break;
            // 权限管控方式事件
            case "unlocktype":

                // 客制化控件权限
                setControlVisible();
                // setControlVisible has already switched the visible field; the switch below
                // clears the value of the field the new mode hides, so a stale value is not saved.
                // ISOMERISM has no case and clears nothing.
                String unlockType = (String) model.getValue("unlocktype");
                SkillUnlockTypeEnum unlockTypeEnum = SkillUnlockTypeEnum.getSkillUnlockTypeEnumByValue(unlockType);

                switch (unlockTypeEnum) {
                    // 特性管控
                    case FEATURE:
                        model.setValue("mulbelongapp", new String[]{});
                        break;
                    // 应用管控
                    case APP:
                        model.setValue("licgroup", null);
                        break;

                }


                break;
        }
    }

    /**
     * Cancels the operation with a tip when a rule fails. A save needs an office, and a dialogue
     * skill needs at least one row whose question is not empty. Adding a row is refused once 6
     * rows exist, and a delete must leave at least one row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        Object source = e.getSource();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 保存，校验所属领域
        if (source instanceof Save) {

            String opeKey = ((Save) source).getOperateKey();
            // 保存(校验基本信息字段)
            if ("save".equals(opeKey)) {

                DynamicObject officeDyn = (DynamicObject)model.getValue("office");

                if( Objects.isNull(officeDyn) ) {

                    view.showTipNotification(ResManager.loadKDString(
                            "所属领域不存在或已被删除，请重新选择。",
                            "SkillEditPlugin_1", "fi-fatvs-formplugin"));
                    e.setCancel(true);
                    return;
                }

                // The recommended-question checks apply only when dialogueskill is set; other
                // skills may save with empty or blank rows.
                Boolean dialogueskill =(Boolean) model.getValue("dialogueskill");

                if (dialogueskill){

                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

                    if (entryEntity.size()==0){
                        view.showTipNotification(ResManager.loadKDString(
                                "请输入推荐问题。",
                                "SkillEditPlugin_2", "fi-fatvs-formplugin"));
                        e.setCancel(true);
                        return;
                    }else {

                        for (DynamicObject dy : entryEntity) {
                            if (StringUtils.isEmpty(dy.getString("question"))){
                                view.showTipNotification(ResManager.loadKDString(
                                        "请输入推荐问题。",
                                        "SkillEditPlugin_2", "fi-fatvs-formplugin"));
                                e.setCancel(true);
                                return;
                            }
                        }
                    }


                }
            }
        }

        // Runs for every operation, including a save that passed the checks above, so the row
        // limits are read from the same operate key.
        FormOperate formOperate = (FormOperate) source;
        String opeKey =formOperate.getOperateKey();
        if (StringUtils.equals(ADD_ENTRY, opeKey)) {

            // 判断新增后是否超过最大限制数量
                DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
                // 推荐问题：最多6个
                if (entryEntity.size() >= 6) {
                    view.showTipNotification(ResManager.loadKDString(
                            "推荐问题不能超过6个。",
                            "SkillEditPlugin_3", "fi-fatvs-formplugin"));
                    e.setCancel(true);
                    return;

                }
        }
        // 删除时至少保留一行
        if (StringUtils.equals(DEL_ENTRY, opeKey)) {

            // 已经是最后一行
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            // The last row cannot be deleted, nor all rows at once; the operation is cancelled
            // without a message.
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            // Example: with 3 rows, selecting all 3 cancels the delete, while selecting 2 lets it
            // go ahead and leaves 1 row.
            if (entryEntity.size() == 1 || entryGrid.getSelectRows().length >= entryEntity.size()) {
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view =getView();
        // Called after every operation so the delete link colour follows the row count after adds
        // and deletes.
        updateDelColor();
        if ("save".equals(args.getOperateKey())) {
            // 如果执行成功，则做相应处理
            if (args.getOperationResult().isSuccess()) {

                // The success tip goes to the parent view, since this popup closes right after.
                IFormView parentView = view.getParentView();
                parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "FATVSImageFormPlugin_0", "fi-fatvs-formplugin"));
                // 父页面触发刷新
                view.sendFormAction(parentView);
                view.returnDataToParent("assignok");
                // 关闭弹出页面
                view.close();
            }
        }
  }

    /**
     * FEATURE shows only licgroup and APP shows only mulbelongapp. ISOMERISM, an empty value and
     * any other value hide both.
     */
    private void setControlVisible() {

        String unlockType = (String)this.getModel().getValue("unlocktype");
        // 特性管控
        if (StringUtils.equals(unlockType, SkillUnlockTypeEnum.FEATURE.getValue())) {
            this.getView().setVisible(true, new String[]{"licgroup"});
            this.getView().setVisible(false, new String[]{"mulbelongapp"});
        } else if (StringUtils.equals(unlockType, SkillUnlockTypeEnum.APP.getValue())) {
            this.getView().setVisible(false, new String[]{"licgroup"});
            this.getView().setVisible(true, new String[]{"mulbelongapp"});
        } else {
            this.getView().setVisible(false, new String[]{"licgroup","mulbelongapp"});
        }

    }

    /**
     * A new skill starts with both permission fields hidden until an unlock type is chosen.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        this.getView().setVisible(false, new String[]{"licgroup","mulbelongapp"});

    }

    /**
     * Option list for KDIERP skills: feature control first, then app control; captions and values
     * come from SkillUnlockTypeEnum.
     */
    private List<ComboItem> getKingdeeUnlockTypeComboEdit() {
        List<ComboItem> comboItems = new ArrayList<ComboItem>(8);

        // 特性管控
        ComboItem featureComboItem = new ComboItem();
        featureComboItem.setCaption(new LocaleString(SkillUnlockTypeEnum.FEATURE.getName()));
        featureComboItem.setValue(SkillUnlockTypeEnum.FEATURE.getValue());

        // 应用管控
        ComboItem appComboItem = new ComboItem();
        appComboItem.setCaption(new LocaleString(SkillUnlockTypeEnum.APP.getName()));
        appComboItem.setValue(SkillUnlockTypeEnum.APP.getValue());

        comboItems.add(featureComboItem);
        comboItems.add(appComboItem);

        return comboItems;
    }

    /**
     * Option list for all other source systems, holding only heterogeneous (ISOMERISM) control.
     */
    private List<ComboItem> getOtherSystemUnlockTypeComboEdit() {
        List<ComboItem> comboItems = new ArrayList<ComboItem>(8);

        // 异构管控
        ComboItem isomerismComboItem = new ComboItem();
        isomerismComboItem.setCaption(new LocaleString(SkillUnlockTypeEnum.ISOMERISM.getName()));
        isomerismComboItem.setValue(SkillUnlockTypeEnum.ISOMERISM.getValue());

        comboItems.add(isomerismComboItem);

        return comboItems;
    }

    /**
     * Prepares bound data for display. It sets the delete link colour, turns a stored icon path
     * into a full URL for the current tenant, fills default locale values for each question row
     * and takes the office from the "officeId" show parameter when one is given.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateDelColor();
        String proUrl = (String)this.getModel().getValue("picturefield");

        // Example: "a/icons/x.png" becomes tenant URL + "/icons/x.png". If a value contains
        // "icons" but not "/icons", indexOf gives -1, Math.max turns it into 0, and the whole
        // value is appended.
        if(StringUtils.isNotEmpty(proUrl) && (proUrl.contains("icons") || proUrl.contains("/kingdee"))){
            String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            if(proUrl.contains("icons")){
                webUrl =webUrl+proUrl.substring(Math.max(proUrl.indexOf("/icons"), 0));
            }else{
                webUrl =webUrl+ proUrl.substring(Math.max(proUrl.indexOf("/kingdee"),0));
            }
            this.getModel().setValue("picturefield",webUrl);
        }


        FormShowParameter parameter = this.getView().getFormShowParameter();

        String officeIdStr = (String)parameter.getCustomParam("officeId");

        int entryCnt = this.getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < entryCnt; i++) {
            // Rewrites each row's question through FATVSMultiLangHelper.setLocaleValueDefault, row
            // by row by index.
            this.getModel().setValue("question", FATVSMultiLangHelper.setLocaleValueDefault((OrmLocaleValue) this.getModel().getValue("question", i)),i );
        }

        if (StringUtils.isNotBlank(officeIdStr)){
            // A non-blank officeId overrides the loaded office; a value that is not numeric makes
            // Long.valueOf throw NumberFormatException.
            this.getModel().setValue("office",Long.valueOf(officeIdStr));
        }
        // Marks the model unchanged, so the URL, question and office values set while binding are
        // not treated as user edits.
        this.getModel().setDataChanged(false);

    }
}
