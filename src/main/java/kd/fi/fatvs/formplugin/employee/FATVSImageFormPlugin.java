/*
 * Drives the digital-employee image settings form. On bind it locks fields by status, user type
 * and entry status, and shows image number and the test-interaction button only for image type 2.
 * It also stores the opening voice number, image number and image type in the page cache.
 * propertyChanged keeps the pinyin fields in step with the name and sets a change mark when the
 * image number, voice or motto change. beforeDoOperation uses the cached values and the mark to
 * decide whether to request a new video URL from the iFlyTek helper. After a save it also uses
 * them to decide whether to update scenes or request a new media task.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveMediaTaskIdTask;
import kd.fi.fatvs.business.employee.helper.EmployeeHelper;
import kd.fi.fatvs.formplugin.util.FATVSFormPluginUtil;

/**
 * 形象设置界面
 */
public class FATVSImageFormPlugin extends AbstractFormPlugin {
    // 字段key -- 用户类型
    private static final String KEY_USERTYPE = "usertype";

    // 字段key -- 员工状态
    private static final String KEY_ENTRYSTATUS = "entrystatus";

    // 字段key -- 形象照
    private static final String KEY_AVATAR = "avatar";

    // 字段key -- 头像
    private static final String KEY_IMAGE = "image";

    // 字段key -- 全拼音
    private static final String KEY_FULLPINYIN = "fullpinyin";

    // 字段key -- 简拼音
    private static final String KEY_SIMPLEPINYIN = "simplepinyin";

    // 字段key -- 座右铭
    private static final String KEY_MOTTO = "motto";

    // 字段key -- 形象类型
    private static final String KEY_IMAGETYPE = "imagetype";

    // 字段key -- 形象编号
    private static final String KEY_IMAGENUMBER = "imagenumber";

    // 字段key -- 语音
    private static final String KEY_VOICE = "voice";

    // 字段key -- 测试视频链接
    private static final String KEY_VIDEOURL = "videourl";

    // 字段key -- 保存按钮
    private static final String KEY_SAVEAVATAR = "saveavatar";

    // 字段key -- 试交互按钮
    private static final String KEY_TESTREQUEST = "testrequest";

    // 字段key -- 测试交互
    private static final String KEY_BTNTESTREQUEST = "btntestrequest";

    // 页面缓存-- 记录相关参数改变
    private static final String PAGE_CACHE_REQUEST_CHANGE = "pageCacheRequestChange";

    // 页面缓存-- 记录已经打开过一次视频预览界面
    private static final String PAGE_CACHE_HINT = "pageCacheHint";

    // 页面缓存-- 语音介质编号的初始值
    private static final String PAGE_CACHE_VOICE_NUMBER = "pageCacheVoiceNumber";

    // 页面缓存-- 形象规格编号的初始值
    private static final String PAGE_CACHE_IMAGE_NUMBER = "pageCacheImageNumber";

    // 页面缓存-- 形象类型初始值
    private static final String PAGE_CACHE_IMAGE_TYPE = "pageCacheImageType";

    /**
     * 绑定数据完成时触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        OperationStatus status = parameter.getStatus();

        // The fatvs_image_dynamic form always gets image type 2, before the locks and visibility
        // below read that value.
        if ("fatvs_image_dynamic".equals(parameter.getFormId())) {
            model.setValue(KEY_IMAGETYPE, "2");
        }

        // 状态为编辑，则修改界面锁定权限
        if (OperationStatus.EDIT.equals(status)) {

            // Field locking applies only in EDIT status; visibility and URL rewriting below run in
            // every status.
            String userType = (String)model.getValue(KEY_USERTYPE);

            // 系统预置数字员工所有字段都不允许修改
            view.setEnable(!"0".equals(userType),
                new String[] {"gender", KEY_IMAGETYPE, KEY_IMAGENUMBER, KEY_AVATAR, KEY_IMAGE});

            String entryStatus = (String)model.getValue(KEY_ENTRYSTATUS);
            // 系统预置非系统预置生日、名称是否允许修改
            if ("0".equals(userType)) {
                // Combined with the call above: for usertype 0 the five image fields stay locked,
                // and birthday and name unlock only when entrystatus is not 1. For other users the
                // first call enables the five, then entrystatus 1 locks gender, image type, image
                // number, birthday and name again, leaving avatar and image editable.
                view.setEnable(!"1".equals(entryStatus), new String[] {"birthday", "name"});
            } else {
                view.setEnable(!"1".equals(entryStatus),
                    new String[] {"gender", KEY_IMAGETYPE, KEY_IMAGENUMBER, "birthday", "name"});
            }

        }
        // 形象类型为动态时显示形象编号和试交互按钮
        String imageType = (String)model.getValue(KEY_IMAGETYPE);
        // Runs whatever the status, so image number and the test button are hidden unless the type
        // is exactly "2".
        view.setVisible("2".equals(imageType), new String[] {KEY_IMAGENUMBER, KEY_BTNTESTREQUEST});

        // 头像和形象照修改url为本网地址
        String imageUrl = (String)model.getValue(KEY_IMAGE);
        String avatarUrl = (String)model.getValue(KEY_AVATAR);
        if ("0".equals(model.getValue(KEY_USERTYPE))) {
            // 域名
            String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // Same rewrite as the report: keep the path from /images on and prefix the tenant
            // domain; if /images is absent the whole value is appended.
            model.setValue(KEY_IMAGE, webUrl + imageUrl.substring(Math.max(imageUrl.indexOf("/images"), 0)));
            model.setValue(KEY_AVATAR, webUrl + avatarUrl.substring(Math.max(avatarUrl.indexOf("/images"), 0)));
        }

        // 记录语音、形象编号、形象类型在打开界面时的值
        this.getPageCache().put(PAGE_CACHE_VOICE_NUMBER,
            model.getValue(KEY_VOICE) != null ? ((DynamicObject)model.getValue(KEY_VOICE)).getString("number") : "");
        // String.valueOf turns a null image number or type into the text "null", which matches the
        // String.valueOf(imageNumber) comparison made after saving.
        this.getPageCache().put(PAGE_CACHE_IMAGE_NUMBER, String.valueOf(model.getValue(KEY_IMAGENUMBER)));
        this.getPageCache().put(PAGE_CACHE_IMAGE_TYPE, String.valueOf(model.getValue(KEY_IMAGETYPE)));
        // The default type and URL rewrites above change model values; clearing the flag keeps
        // them from counting as user edits.
        model.setDataChanged(false);
    }

    /**
     * 值变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (propertyName) {
            // 名称中的静态拼音值变更
            case "name":
                // 名称
                Object name = model.getValue("name");
                if (name != null) {
                    String nameStr = name.toString();
                    // Pinyin is recomputed on every name change; a null name leaves the old pinyin
                    // values as they were.
                    model.setValue(KEY_FULLPINYIN, UserOperationUtils.getFullSpellByName(nameStr));
                    model.setValue(KEY_SIMPLEPINYIN, UserOperationUtils.getFirstSpellByName(nameStr));
                    // 设置拼音字段数据未修改
                    setBizChanged(model.getDataEntity(), false, KEY_FULLPINYIN, KEY_SIMPLEPINYIN);
                }
                break;

            // 形象类型变更，改变形象编号和试交互按钮的显隐
            case KEY_IMAGETYPE:
                // newValue is compared to the string "2", so any other type, or null, hides the
                // image number and test button.
                view.setVisible("2".equals(newValue), new String[] {KEY_IMAGENUMBER, KEY_BTNTESTREQUEST});
                break;

            case KEY_IMAGENUMBER:
            case KEY_VOICE:
            case KEY_MOTTO:
                // 语音、形象编号、座右铭相关的值有修改 标识该次新修改了相关值
                this.getPageCache().put(PAGE_CACHE_REQUEST_CHANGE, "mark");
                break;
            default:
                break;
        }

    }

    /**
     * 操作执行前触发
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 获取是否发生相关值改变
        String changeMark = this.getPageCache().get(PAGE_CACHE_REQUEST_CHANGE);
        DynamicObject voice = (DynamicObject)model.getValue(KEY_VOICE);
        Integer imageNumber = (Integer)model.getValue(KEY_IMAGENUMBER);
        String motto = String.valueOf(model.getValue(KEY_MOTTO));
        String videoUrl = (String)model.getValue(KEY_VIDEOURL);

        // 点击数字员工形象界面的保存按钮
        if (KEY_SAVEAVATAR.equals(operateKey)) {

            String imageType = (String)model.getValue(KEY_IMAGETYPE);
            Object avatar = model.getValue(KEY_AVATAR);
            Object image = model.getValue(KEY_IMAGE);

            // 数字员工形象 必填编号
            if ("2".equals(imageType) && (imageNumber == null || imageNumber == 0)) {
                view.showTipNotification(ResManager.loadKDString("数字员工动态形象必须填写形象编号。",
                    "FATVSImageFormPlugin_5", "fi-fatvs-formplugin"));
                args.setCancel(true);
                return;
            }
            // 数字员工形象 必填语音
            if ("2".equals(imageType) && voice == null) {
                view.showTipNotification(ResManager.loadKDString("数字员工动态形象必须关联语音。",
                    "FATVSImageFormPlugin_3", "fi-fatvs-formplugin"));
                args.setCancel(true);
                return;
            }
            // 形象照必填
            if (avatar == null || StringUtils.isEmpty(avatar.toString())) {
                view.showTipNotification(ResManager.loadKDString("请上传形象照。", "FATVSImageFormPlugin_1", "fi-fatvs-formplugin"));
                args.setCancel(true);
                return;

            }
            // 头像必填
            if (image == null || StringUtils.isEmpty(image.toString())) {
                view.showTipNotification(ResManager.loadKDString("请上传头像照。", "FATVSImageFormPlugin_2", "fi-fatvs-formplugin"));
                args.setCancel(true);
                return;

            }

            // For type 2 a new video is requested when checkMediaOutOfDate returns false for the
            // stored URL or the change mark is set. The mark is cleared only on a non-empty URL,
            // so a failed request is retried on the next save.
            if ("2".equals(imageType)
                && (!FATVSIFlyTekHelper.checkMediaOutOfDate(videoUrl) || StringUtils.isNotEmpty(changeMark))) {
                // 形象类型为数字 请求讯飞返回视频连接，并将连接值填写进数据库
                IFlyTekRequestDTO requestDTO = createRequestDTO(voice, imageNumber, motto);

                videoUrl = FATVSIFlyTekHelper.getVideoUrl(requestDTO);
                // The returned URL, empty or not, is written before saving, so it is persisted
                // with the record.
                model.setValue(KEY_VIDEOURL, videoUrl);

                // 没有报错视为已经做过改变
                if (StringUtils.isNotEmpty(videoUrl)) {
                    this.getPageCache().remove(PAGE_CACHE_REQUEST_CHANGE);
                }

            }

            // 保存
            DynamicObject dyo = model.getDataEntity();
            // Saving happens inside beforeDoOperation; a null or empty result skips every
            // follow-up below and leaves the form open.
            Object[] result = SaveServiceHelper.save(new DynamicObject[] {dyo});
            if (result != null && result.length > 0) {
                // 更新id字段，后续更新讯飞媒体任务id需要用到
                model.setValue("id", ((DynamicObject)result[0]).get("id"));

                // 动态形象改为静态形象或取消关联语音时，更新场景
                if ("2".equals(this.getPageCache().get(PAGE_CACHE_IMAGE_TYPE)) && "1".equals(imageType)
                    || voice == null && StringUtils.isNotEmpty(this.getPageCache().get(PAGE_CACHE_VOICE_NUMBER))) {
                    // && binds tighter than ||, so this runs when the type went from 2 to 1, or
                    // when a voice present on open was cleared. The two flags say which case
                    // applied, e.g. switching to static while keeping the voice passes true,
                    // false.
                    EmployeeHelper.updatePCScene((Long)model.getValue("id"),
                        "2".equals(this.getPageCache().get(PAGE_CACHE_IMAGE_TYPE)) && "1".equals(imageType),
                        voice == null);
                }

                // 发生变更，重新调用讯飞生成动态形象
                if (!this.getPageCache().get(PAGE_CACHE_VOICE_NUMBER)
                    .equals(voice == null ? "" : voice.getString("number"))
                    || !this.getPageCache().get(PAGE_CACHE_IMAGE_NUMBER).equals(String.valueOf(imageNumber))
                    // 动态形象改静态形象
                    || "2".equals(this.getPageCache().get(PAGE_CACHE_IMAGE_TYPE)) && "1".equals(imageType)) {
                    // Compared with the opening values: a different voice number (empty when no
                    // voice), a different image number text, or a 2-to-1 type switch triggers a
                    // media task request for the saved id; a motto change alone does not.
                    FATVSRequestSaveMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId(
                        (Long)model.getValue("id"), null, null, "0");
                }

                // 刷新数字员工列表
                model.setDataChanged(false);
                // Assumes the form was opened from a parent view; the parent is refreshed and
                // notified before this view closes.
                IFormView parentView = view.getParentView();
                parentView.invokeOperation("refresh");
                parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "FATVSImageFormPlugin_0",
                    "fi-fatvs-formplugin"));
                view.sendFormAction(parentView);
                this.getView().close();
            }

        } else if (KEY_TESTREQUEST.equals(operateKey)) {// 试交互

            // Same trigger as save; the voice, image number and motto are checked in that order
            // and the first missing one cancels. When neither condition holds, no request is made
            // and the stored URL is reused.
            if (StringUtils.isNotEmpty(changeMark) || !FATVSIFlyTekHelper.checkMediaOutOfDate(videoUrl)) {
                if (voice == null) {
                    view.showErrorNotification(ResManager.loadKDString("请为动态形象关联语音。", "FATVSImageFormPlugin_4",
                        "fi-fatvs-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (imageNumber == null || imageNumber == 0) {
                    view.showErrorNotification(ResManager.loadKDString("请为动态形象填写形象编号。", "FATVSImageFormPlugin_6",
                        "fi-fatvs-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (StringUtils.isEmpty(motto)) {
                    view.showErrorNotification(ResManager.loadKDString("请填写座右铭。", "FATVSImageFormPlugin_9",
                        "fi-fatvs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                IFlyTekRequestDTO requestDTO = createRequestDTO(voice, imageNumber, motto);
                videoUrl = FATVSIFlyTekHelper.getVideoUrl(requestDTO);

            }
            // Written back whether fresh or reused, so a later save reads this same URL.
            model.setValue(KEY_VIDEOURL, videoUrl);
            // 点击试交互后，判断返回的视频链接是否为空
            if (StringUtils.isEmpty(videoUrl)) {
                this.getPageCache().remove(PAGE_CACHE_HINT);
                view.showTipNotification(ResManager.loadKDString("试交互错误，请稍后重试或联系管理员。",
                    "FATVSImageFormPlugin_7", "fi-fatvs-formplugin"));
            } else {
                // 该次交互已重新请求，缓存记录标识
                this.getPageCache().put(PAGE_CACHE_HINT, "mark");
                // Success clears the change mark, so the next save skips the request unless new
                // edits or checkMediaOutOfDate call for it.
                this.getPageCache().remove(PAGE_CACHE_REQUEST_CHANGE);
                // 跳转 查看测试交互的视频
                FATVSFormPluginUtil.showTestVideo(view, videoUrl);
            }
        }
    }

    /**
     * 创建讯飞请求参数实体类
     */
    private IFlyTekRequestDTO createRequestDTO(DynamicObject voice, Integer imageNumber, String motto) {
        // Voice number, image number and motto come from the form and the other arguments are
        // fixed. voice must be non-null, which both callers check first.
        return new IFlyTekRequestDTO(voice.getString("number"), imageNumber, motto, "0", "[0,0,1080,960]",
            UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode())
                + "/kingdee/fi/fatvs/fatvs_smart_screen/static/537498f2-d2b9-4c14-8af4-9db6ca0d2b51.png",
            "856", "480", "mp4", 1.0f, "0");
    }

    /**
     * 设置字段数据改变状态
     * 
     * @param dataEntity 业务对象
     * @param isChanged 是否修改状态
     * @param propKeys 字段key
     */
    private void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (String propKey : propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            // Keys missing from the entity type are skipped; found ones have their biz-changed
            // flag set by property ordinal.
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
            }
        }
    }
}
