/*
 * Opens the voice list only after the PRO_FATVS_VV feature license check. When a bill is opened
 * from the list, a voice that other data references is forced into read-only view. The window
 * caption is then chosen from the final status.
 */
package kd.fi.fatvs.formplugin.employee;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;

/**
 * <p> 员工菜单-语音列表页
 */
public class EmployeeVoiceListPlugin extends AbstractListPlugin {

    /**
     * 打开表单事件
     *
     * @param e 打开表单事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
       super.preOpenForm(e);
       FatvsLicenseUtil.checkFeatureLicense("PRO_FATVS_VV", e);
    }

    /**
     * 打开单据详情之前
     *
     * @param e 打开单据详情参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        OperationStatus status = parameter.getStatus();
        Object id = parameter.getPkId();
        /*
        修改语音配置，如果该语音已被引用，则不允许修改单据，否则允许修改。
         */
        if (id != null && Long.parseLong(id.toString()) != 0) {
            boolean refrenced = BaseDataRefrenceHelper.isRefrenced(parameter.getFormId(), id);
            if (refrenced) {
                parameter.setStatus(OperationStatus.VIEW);
                // The local status follows the forced one so the caption matches; for example,
                // opening a referenced voice in EDIT ends as VIEW with the view caption.
                status = OperationStatus.VIEW;
            }
        }
        // Any status other than these three leaves the caption unchanged.
        if (OperationStatus.ADDNEW.equals(status)) {
            parameter.setCaption(ResManager.loadKDString("新增语音", "EmployeeVoiceListPlugin_0",
                    "fi-fatvs-formplugin", new Object[]{}));
        } else if (OperationStatus.EDIT.equals(status)) {
            parameter.setCaption(ResManager.loadKDString("修改语音", "EmployeeVoiceListPlugin_1",
                    "fi-fatvs-formplugin", new Object[]{}));
        } else if (OperationStatus.VIEW.equals(status)) {
            parameter.setCaption(ResManager.loadKDString("查看语音", "EmployeeVoiceListPlugin_2",
                    "fi-fatvs-formplugin", new Object[]{}));
        }
    }
}
