/*
 * Dialog for editing one skill's monthly labor efficiency and labor cost, opened with the skill's
 * ID in the custom parameter "skillId". afterCreateNewData loads the skill, fills both fields and
 * keeps their string forms in the page cache. OK checks the user's permission, requires both
 * values to be above zero, saves them onto the skill and returns "assignok" to the parent. Cancel
 * compares the current fields with the cached strings and asks for confirmation before discarding
 * changes, and confirmCallBack closes only on the Yes answer.
 */
package kd.fi.fatvs.formplugin.skill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;

/**
 * 列表-效益估算页面-编辑页面
 *
 */
public class SkillBenefitFormPlugin extends AbstractFormPlugin {

    private final static String SYSTEM_TYPE = "fi-fatvs-formplugin";

    /**
     * 重写初始化方法【绑定点击事件】
     */
    @Override
    public void initialize() {
        super.initialize();

        // btnok and btncancel are the only controls that click handles.
        this.addClickListeners("btnok", "btncancel");
    }

    /**
     * 重写afterCreateNewData
     * 创建数据后设置人工效率和人工成本的值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The opener must supply skillId as a Long; the same parameter is read again at save time.
        Long skillId = (Long) showParam.getCustomParam("skillId");

        DynamicObject skillInfo = FatvsSkillHelper.getSkillInfoById(skillId);

        // Efficiency is shown as a whole number and cost with two decimals.
        BigDecimal laborefficiency = skillInfo.getBigDecimal("laborefficiency").setScale(0);
        BigDecimal laborcost = skillInfo.getBigDecimal("laborcost").setScale(2);

        this.getModel().setValue("laborefficiency",  laborefficiency);
        this.getModel().setValue("laborcost",  laborcost);

        // The loaded values are kept as strings so that valueChange can later tell whether the
        // user edited them; closed depends on these entries being present.
        this.getPageCache().put("laborefficiency", laborefficiency+"");
        this.getPageCache().put("laborcost", laborcost+"");
    }

    /**
     * 查询是否有列表-效益估算权限
     *
     * @return 是否有权限
     */
    private boolean checkBenefitPermission() {
        // Checks the current user against the skill list object of the fatvs app; when the check
        // fails, the user sees an error and false is returned.
        Long userId = RequestContext.get().getCurrUserId();

        String appId = AppMetadataCache.getAppInfo("fatvs").getId();
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, "fatvs_skil_list",
                "2IY2+P1DC==R");

        // 判断权限
        if (!hasPermission) {
            String errorMes = ResManager.loadKDString(
                    "无“技能列表”的“效益估算”权限，请联系管理员。", "SkillBenefitFormPlugin_4", SYSTEM_TYPE, new Object[0]
            );
            this.getView().showErrorNotification(errorMes);
        }

        return hasPermission;
    }


    /**
     * 重写按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        if ("btnok".equals(c.getKey())) {
            // 保存数据并关闭页面
            boolean hasPermission = this.checkBenefitPermission();
            if (hasPermission) {
                this.saveDataAndCloseView();
            }
        } else if ("btncancel".equals(c.getKey())) {
            // 关闭页面
            this.closed();
        }
    }

    /**
     * 保存数据并关闭页面
     */
    private void saveDataAndCloseView() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Long skillId = (Long) showParam.getCustomParam("skillId");

        // The skill is loaded again at save time instead of reusing the record read in
        // afterCreateNewData.
        DynamicObject skillInfo = FatvsSkillHelper.getSkillInfoById(skillId);

        Object laborefficiency = this.getModel().getValue("laborefficiency");
        // A blank or non-positive efficiency stops the save with a tip and keeps the dialog open.
        if (StringUtils.isBlank(laborefficiency) || (int) laborefficiency <= 0) {
            String errorMes = ResManager.loadKDString(
                    "每月人工处理不能为空且必须大于0。", "SkillBenefitFormPlugin_5", SYSTEM_TYPE, new Object[0]
            );
            this.getView().showTipNotification(errorMes);
            return;
        }

        Object laborcost = this.getModel().getValue("laborcost");
        // Cost must be strictly positive, so 0.00 is rejected just like a blank.
        if (StringUtils.isBlank(laborcost) || ((BigDecimal) laborcost).compareTo(BigDecimal.ZERO) <= 0) {
            String errorMes = ResManager.loadKDString(
                    "每月人工成本不能为空且必须大于0。", "SkillBenefitFormPlugin_6", SYSTEM_TYPE, new Object[0]
            );
            this.getView().showTipNotification(errorMes);
            return;
        }

        // 将人工效率和人工成本更新到技能列表中
        skillInfo.set("laborefficiency", laborefficiency);
        skillInfo.set("laborcost", laborcost);

        // Only the skill record is written here.
        SaveServiceHelper.save(new DynamicObject[]{skillInfo});

        // Tells the parent that the values were saved before the dialog closes.
        this.getView().returnDataToParent("assignok");
        this.getView().close();
    }

    /**
     * 关闭
     */
    public void closed() {
        // Compares against the cached values, so a field that was changed and then changed back
        // counts as unchanged and the dialog closes without asking.
        if (this.valueChange()) { //判断当前界面值，是否和缓存值相同
            //值有改变，弹出对话框
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            // Relabels the buttons: Cancel becomes "return to editing" and Yes becomes "exit
            // directly".
            Map<Integer, String> btnNameMaps = new HashMap();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "SkillBenefitFormPlugin_0", SYSTEM_TYPE, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "SkillBenefitFormPlugin_1", SYSTEM_TYPE, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",
                    "SkillBenefitFormPlugin_2", SYSTEM_TYPE, new Object[0]) + "\r\n"
                    + ResManager.loadKDString("若不保存，将丢失这些更改。",
                    "SkillBenefitFormPlugin_3", SYSTEM_TYPE, new Object[0]);
            // The answer arrives later in confirmCallBack under the ID continue_close.
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            //值没有改变，直接关闭界面
            this.getView().close();
        }
    }

    /**
     * 判断值是否有变更
     * @return 是否有变更
     */
    private boolean valueChange() {
        String newLaborefficiency = this.getModel().getValue("laborefficiency").toString();
        String newLaborcost = this.getModel().getValue("laborcost").toString();

        String oldLaborefficiency = this.getPageCache().get("laborefficiency");
        String oldLaborcost = this.getPageCache().get("laborcost");

        // Compares the string forms; for example, a cached "20" against a current 25 gives "25" ≠
        // "20", so the method returns true.
        if (!oldLaborefficiency.equals(newLaborefficiency) || !oldLaborcost.equals(newLaborcost)) {
            return true;
        }

        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        if ("continue_close".equals(event.getCallBackId())) {
            // Any other result, such as Cancel, leaves the dialog open for further editing.
            if (event.getResult() == MessageBoxResult.Yes) {
                //直接关闭界面
                this.getView().close();
            }
        }
    }
}
