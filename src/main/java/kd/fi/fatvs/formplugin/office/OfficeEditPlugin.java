/*
 * Edit form for a single office record. After data binding it snapshots the number, name and
 * description into the page cache and fills in read-only counts of assigned skills and employees.
 * Saving with the "save" key moves the record to the end of the display order and then closes the
 * form, unless the operation was save-and-new. The cancel button compares the current values with
 * the snapshot and either closes at once or asks for confirmation, finishing in confirmCallBack.
 */
package kd.fi.fatvs.formplugin.office;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.CollectionUtils;
import kd.fi.fatvs.business.employee.helper.EmployeeHelper;
import kd.fi.fatvs.business.office.helper.OfficeDataHelper;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;

public class OfficeEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The number cannot be edited once the data has loaded, for new and existing records
        // alike.
        getView().setEnable(Boolean.FALSE, "number");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //缓存部门编辑前后的值,判断是否修改
        getPageCache().put("number", getModel().getValue("number") + "");
        getPageCache().put("name", getModel().getValue("name") + "");
        getPageCache().put("description", getModel().getValue("description") + "");

        Long id = (Long) getModel().getValue("id");
        // An id of 0 is a record that has not been saved yet, so no skill or employee can point at
        // it and both counts are skipped.
        if (id.longValue() == 0) {
            return;
        }
        // 技能个数
        DynamicObjectCollection skillDynObjs = FatvsSkillHelper.anySkillAssigned(new long[]{id});
        if (CollectionUtils.isNotEmpty(skillDynObjs)) {
            // Shows unlocked skills over all skills, e.g. 3 assigned skills with 2 unlocked gives
            // "2/3"; when nothing is assigned, skillcount is left as it is.
            int count = (int)skillDynObjs.stream().filter(dySkill -> dySkill.getBoolean("unlockstatus"))
                    .count();
            getModel().setValue("skillcount", count + "/" + skillDynObjs.size());
        }
        // 人员个数
        DynamicObjectCollection employeeDynObjs = EmployeeHelper.anyEmployeeAssigned(new long[]{id});
        if (CollectionUtils.isNotEmpty(employeeDynObjs)) {
            getModel().setValue("employeecount", employeeDynObjs.size());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        Object source = e.getSource();
        // There is no id check here, so re-saving an existing office also moves it to the end of
        // the display order.
        if (source instanceof Save) {
            String opeKey = ((Save) source).getOperateKey();
            if ("save".equals(opeKey)) {
                // 设置显示顺序为当前最大值加一
                int maxSeqShow = OfficeDataHelper.getMaxSeqShow();
                // For example, if the current maximum seqshow is 5, this record gets 6.
                getModel().setValue("seqshow", maxSeqShow + 1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        if ("btncancel".equals(c.getKey())) {
            closed();
        }
    }

    public void closed() {
        if (modelChange()){
            // The "continue_close" callback id is the one confirmCallBack matches on.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                    "SkillBenefitFormPlugin_0",
                    "fi-fatvs-formplugin",
                    new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                    "SkillBenefitFormPlugin_1",
                    "fi-fatvs-formplugin",
                    new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",
                    "SkillBenefitFormPlugin_2",
                    "fi-fatvs-formplugin",
                    new Object[0]) + "\r\n"
                    + ResManager.loadKDString("若不保存，将丢失这些更改。",
                    "SkillBenefitFormPlugin_3",
                    "fi-fatvs-formplugin",
                    new Object[0]);
            // The dialog returns asynchronously, so closing happens in confirmCallBack; choosing
            // Cancel leaves the form open for editing.
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }else {
            getView().close();
        }
    }

    /**
     * Only number, name and description are compared, so changes to any other field close without
     * a prompt. This needs afterBindData to have filled the cache first, because the cached
     * strings are dereferenced directly.
     */
    private boolean modelChange() {
        String newNumber = getModel().getValue("number") + "";
        String newName = getModel().getValue("name") + "";
        String description = getModel().getValue("description") + "";

        String oldNumber = getPageCache().get("number");
        String oldName = getPageCache().get("name");
        String oldDescription = getPageCache().get("description");
        if (!oldNumber.equals(newNumber)) {
            return true;
        }
        if (!oldName.equals(newName)) {
            return true;
        }
        if (!oldDescription.equals(description)) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The changed flag is cleared so the form can close; whether to prompt was already decided
        // by closed() from the page-cache snapshot.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Save-and-new keeps the form open for the next record, so it returns before the close
        // below.
        if (args.getSource() instanceof SaveAndNew) {
            return;
        }
        if ("save".equals(args.getOperateKey())
                && args.getOperationResult().isSuccess()) {
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        if ("continue_close".equals(event.getCallBackId())
                && event.getResult() == MessageBoxResult.Yes) {
            getView().close();
        }
    }
}
