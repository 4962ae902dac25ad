package kd.fi.fatvs.business.employee.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.fi.fatvs.formplugin.employee.FATVSEmployeeListPlugin;

/**
 * 数字员工入职与交互场景的公共处理。
 */
public final class EmployeeHelper {

    private EmployeeHelper() {
    }

    /**
     * 入职前检查；返回 true 时可直接入职，否则已弹出确认框（回调 confirmCallbackCheckMedia）。
     */
    public static boolean beforeEntry(IFormView view, Object employeeId, FATVSEmployeeListPlugin listener) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 入职后展示数字员工（自我介绍），message 为提示。 */
    public static void showAfterEntry(IFormView view, Object employeeId, String message) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 形象由动态改静态或取消关联语音后，更新员工的 PC 交互场景。 */
    public static void updatePCScene(Long employeeId, boolean dynamicToStatic, boolean voiceRemoved) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 这些领域下的数字员工。 */
    public static DynamicObjectCollection anyEmployeeAssigned(long[] officeIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
