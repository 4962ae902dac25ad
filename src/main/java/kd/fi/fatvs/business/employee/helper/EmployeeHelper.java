/*
 * Handles onboarding of a digital employee around its PC self-introduction scene. beforeEntry asks
 * the user to wait when the video or voice media is not generated yet, and showAfterEntry opens
 * the self-introduction page once that media exists. updatePCScene changes PC scene interaction
 * types the employee can no longer support. getSelfIntroduceScene and isMediaReady are shared by
 * the first two methods, so both reach the same ready decision for the same data.
 * anyEmployeeAssigned separately lists the employees under given offices.
 */
package kd.fi.fatvs.business.employee.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fatvs.formplugin.employee.FATVSEmployeeListPlugin;

/**
 * 数字员工入职与交互场景的公共处理。
 * 自我介绍取员工的 PC 交互场景（scene "1"）中交互类别为自我介绍（interactsort "0"）的一条；
 * 视频（interacttype "1"）、语音（"2"）交互播放员工的自我介绍媒体文件（filepath），图片（"3"）无需媒体。
 */
public final class EmployeeHelper {

    /** 自我介绍页面 */
    private static final String FORM_SELF_INTRODUCE = "fatvs_selfintroduce";

    private static final String ENTITY_SCENE = "fatvs_interactscene";

    private static final String ENTITY_EMPLOYEE = "fatvs_employee";

    private static final String SCENE_PC = "1";

    private static final String SORT_SELF_INTRODUCE = "0";

    /**
     * Action id of the confirm shown in beforeEntry; the listener receives it together with the
     * user's answer.
     */
    private static final String CONFIRM_CALLBACK_CHECK_MEDIA = "confirmCallbackCheckMedia";

    private EmployeeHelper() {
    }

    /**
     * 入职前检查；返回 true 时可直接入职，否则已弹出确认框（回调 confirmCallbackCheckMedia：
     * “是”稍后再办理，“否”继续入职）。
     */
    public static boolean beforeEntry(IFormView view, Object employeeId, FATVSEmployeeListPlugin listener) {
        // Entry goes ahead without a prompt when there is no self-introduction scene, no employee,
        // or the media is ready, as with an image scene of type 3.
        DynamicObject scene = getSelfIntroduceScene(employeeId);
        DynamicObject employee = BusinessDataServiceHelper.loadSingle(employeeId, ENTITY_EMPLOYEE);
        if (scene == null || employee == null || isMediaReady(employee, scene)) {
            return true;
        }
        // The employee name fills %s in the localized text. The false result tells the caller to
        // wait for the callback instead of entering now.
        view.showConfirm(String.format(ResManager.loadKDString(
                "%s的自我介绍语音或视频正在生成中，入职后暂时无法播放自我介绍，是否稍后再办理入职？",
                "EmployeeHelper_0", "fi-fatvs-business"), employee.getString("name")),
            MessageBoxOptions.YesNo, ConfirmTypes.Default,
            new ConfirmCallBackListener(CONFIRM_CALLBACK_CHECK_MEDIA, listener));
        return false;
    }

    /**
     * 入职后展示数字员工：有 PC 自我介绍场景且媒体已生成时打开自我介绍页面，并提示 message（入职信息）；
     * 否则只提示 message。交互场景预览传入的 message 是媒体未生成的提示，只在未生成时提示。
     */
    public static void showAfterEntry(IFormView view, Object employeeId, String message) {
        DynamicObject scene = getSelfIntroduceScene(employeeId);
        DynamicObject employee = BusinessDataServiceHelper.loadSingle(employeeId, ENTITY_EMPLOYEE);
        // Same check as beforeEntry; when the media is missing, only the message is shown and no
        // page opens.
        if (scene == null || employee == null || !isMediaReady(employee, scene)) {
            view.showMessage(message);
            return;
        }
        // A form id starting with fatvs_interactscene means a scene preview, so nothing is shown
        // there before the page opens.
        if (!view.getFormShowParameter().getFormId().startsWith(ENTITY_SCENE)) {
            view.showMessage(message);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_SELF_INTRODUCE);
        // The self-introduction page receives the employee pk, the interaction type, the auto-play
        // flag and the introduction text as custom params.
        parameter.setCustomParam("employeeId", employee.getPkValue());
        parameter.setCustomParam("interactType", scene.getString("interacttype"));
        parameter.setCustomParam("autoInteract", scene.getBoolean("autointeract"));
        parameter.setCustomParam("selfIntroduceText", scene.getString("selfintroduction"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 形象由动态改静态或取消关联语音后，把员工 PC 交互场景中已不可用的交互方式改为可用的：
     * 静态形象不可视频交互，无语音时也不可语音交互（与交互场景页可选的交互方式一致）。
     */
    public static void updatePCScene(Long employeeId, boolean dynamicToStatic, boolean voiceRemoved) {
        DynamicObject employee = BusinessDataServiceHelper.loadSingle(employeeId, ENTITY_EMPLOYEE);
        if (employee == null) {
            return;
        }
        // The image counts as static when it was just changed to static or imagetype is already 1.
        // A dynamic image keeps every interaction type.
        boolean staticImage = dynamicToStatic || "1".equals(employee.getString("imagetype"));
        if (!staticImage) {
            return;
        }
        // Voice counts only when it was not just removed and the employee still references one.
        boolean hasVoice = !voiceRemoved && employee.get("voice") != null;
        QFilter filter = new QFilter("employee", "=", employeeId).and("scene", "=", SCENE_PC);
        DynamicObject[] scenes = BusinessDataServiceHelper.load(ENTITY_SCENE, "id,interacttype", filter.toArray());
        List<DynamicObject> changed = new ArrayList<>(scenes.length);
        for (DynamicObject scene : scenes) {
            String type = scene.getString("interacttype");
            // && binds before ||, so video (1) is always changed and voice (2) is changed only
            // when there is no voice. Traced: with voice kept, 1 becomes 2; with voice removed, 1
            // and 2 both become 3; image (3) never changes.
            if ("1".equals(type) || "2".equals(type) && !hasVoice) {
                scene.set("interacttype", hasVoice ? "2" : "3");
                changed.add(scene);
            }
        }
        // Only changed scenes are saved, and nothing is written when none changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    /** 这些领域下的数字员工。 */
    public static DynamicObjectCollection anyEmployeeAssigned(long[] officeIds) {
        // The long array is boxed into a list for the in filter.
        List<Long> ids = new ArrayList<>(officeIds.length);
        for (long id : officeIds) {
            ids.add(id);
        }
        return QueryServiceHelper.query(ENTITY_EMPLOYEE, "id,number,name,office",
            new QFilter("office", "in", ids).toArray());
    }

    private static DynamicObject getSelfIntroduceScene(Object employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("scene", "=", SCENE_PC)
            .and("interactsort", "=", SORT_SELF_INTRODUCE);
        // Ordered by id with a limit of 1, so the lowest id wins when several scenes match.
        DynamicObjectCollection scenes = QueryServiceHelper.query(ENTITY_SCENE,
            "id,interacttype,autointeract,selfintroduction", filter.toArray(), "id", 1);
        return scenes.isEmpty() ? null : scenes.get(0);
    }

    /** 视频、语音交互需已生成自我介绍媒体文件。 */
    private static boolean isMediaReady(DynamicObject employee, DynamicObject scene) {
        String type = scene.getString("interacttype");
        // && binds before ||: types other than 1 and 2 are always ready, while 1 and 2 need the
        // employee's filepath media set.
        return !"1".equals(type) && !"2".equals(type) || employee.getDynamicObject("filepath") != null;
    }
}
