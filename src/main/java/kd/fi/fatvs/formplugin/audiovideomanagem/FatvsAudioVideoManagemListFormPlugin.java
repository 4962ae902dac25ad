/*
 * List plugin for audio/video records that handles three operations on the selected rows and a
 * hyperlink on the employee name. "playonline" opens a modal player for a record whose
 * generate_status is "1", that has a file and is not disabled. "generate" reloads the selected ids
 * restricted to enabled records with generate_status "0" or "-1", then requests audio or video
 * generation per record. "download" downloads the file of each selected record with
 * generate_status "1". The generation helpers return a boolean so one success notice can be shown
 * for the whole batch. Clicking the employee name checks a view permission and opens the employee
 * detail page.
 */
package kd.fi.fatvs.formplugin.audiovideomanagem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveAudioMediaTaskIdTask;
import kd.fi.fatvs.common.constant.InteractSceneConstant;
import kd.fi.fatvs.common.enums.InteractSceneParamEnum;

/**
 * 音视频管理列表插件：生成音视频、下载音视频、在线播放
 */
public class FatvsAudioVideoManagemListFormPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(FatvsAudioVideoManagemListFormPlugin.class);
    private static final String OPERTION_PLAY_ONLINE = "playonline";
    private static final String OPERTION_GENERATE = "generate";
    private static final String DOWNLOAD="download";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate to read its key; the switch acts on three
        // keys and ignores all others.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        switch (operateKey) {
            case OPERTION_PLAY_ONLINE:
                // 在线播放，只能选择已生成且可用状态的数据在线播放
                this.playOnline((Long) args.getListSelectedData().get(0).getPrimaryKeyValue());
                break;
            case OPERTION_GENERATE:
                // 生成音视频
                List<Long> ids = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                // An empty selection stops here with a tip and no load.
                if(ids.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择可用的未生成的数据生成音视频。", "FatvsAudioVideoManagemListFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }

                // Both filters must hold: the id is among the selected ones, and the status is "0"
                // or "-1" with enable "1". Example: of three selected rows, one with status "1" is
                // dropped and two are loaded.
                QFilter[] qFilter = {new QFilter("id", "in", ids),
                        new QFilter("generate_status", "in", Arrays.asList("0","-1")).and("enable", "=", "1")};
                // Only id, content and type are loaded, which is all the generation helpers need.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fatvs_audio_video_managem", "id,content,type", qFilter);
                // None of the selected records qualify, so the same tip as for an empty selection
                // is shown.
                if(dynamicObjects.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择可用的未生成的数据生成音视频。", "FatvsAudioVideoManagemListFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }
                // 生成音视频
                boolean generating = false;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    String content = dynamicObject.getString("content");
                    String type = dynamicObject.getString("type");

                    // The non-short-circuit |= always calls setAudioOrVideo, so every record is
                    // requested even after an earlier one returned true.
                    generating |= this.setAudioOrVideo(id, content,type);
                }

                // Refreshes the list so status changes made by the generation requests show up.
                this.getView().updateView();
                // Only shown when at least one request was accepted; each failed one shows its error.
                if (generating) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("音视频生成中", "FatvsAudioVideoManagemListFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
                }
                break;
            case DOWNLOAD:
                // 下载
                List<Long> downloadIds = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                // Only records with generate_status "1" are downloaded; others among the selection
                // are skipped without a message.
                QFilter[] downloadQFilter = {new QFilter("id", "in", downloadIds),
                        new QFilter("generate_status", "=", "1")};
                // The referenced file is loaded together with its path so no second load is needed
                // per record.
                DynamicObject[] downloadObjects = BusinessDataServiceHelper.load("fatvs_audio_video_managem","id,filepath,filepath.path",downloadQFilter);
                for (DynamicObject dynamicObject : downloadObjects) {
                    DynamicObject file = dynamicObject.getDynamicObject("filepath");
                    // Records without a file reference are skipped.
                    if (!Objects.isNull(file)) {
                        String path = file.getString("path");
                        // The stored path is turned into a full attachment URL; each file starts
                        // its own download.
                        String fullUrl = UrlService.getAttachmentFullUrl(path);
                        this.getView().download(fullUrl);
                    }
                }
                break;
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fileldName = args.getFieldName();
        if("employee_name".equals(fileldName)){
            // Cancels the default hyperlink handling so only the custom detail page opens.
            args.setCancel(true);
            // 查看员工详情，需有查看权限
            if (!checkViewPermission()) {
                return;
            }

            // Reads the primary key of the list's current selected row and loads that record to
            // get its employee.
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRow row = billlistap.getCurrentSelectedRowInfo();
            Object primaryKeyValue = row.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "fatvs_audio_video_managem");
            this.showEmployeeDetail(dynamicObject.getLong("employee.id"));
        }
    }

    private boolean checkViewPermission() {
        // Checks the current user's permission for the "fatvs" app, the "fatvs_employeelist"
        // entity and the given permission item; a denial shows a tip and returns false.
        boolean checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "fatvs", "fatvs_employeelist", "47150e89000000ac");
        if (!checkPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("无“快速入职”的“查看主页”的权限，请联系管理员。", "FatvsAudioVideoManagemListFormPlugin_5", "fi-fatvs-formplugin", new Object[0]));
        }
        return checkPerm;
    }

    /*
     *   查看员工详情
     */
    private void showEmployeeDetail(Long employeeId) {
        // Loads only id and office, which is all the detail page parameters need.
        DynamicObject employeeObj = BusinessDataServiceHelper.loadSingleFromCache(employeeId, "fatvs_employee", "id,office");

        // 列表显示员工详情
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("fatvs_employeedetail");
        // The detail form receives the office id and employee id as custom parameters.
        showParam.setCustomParam("office", employeeObj.getLong("office.id"));// 传递部门
        showParam.setCustomParam("employee", employeeId); // 传递员工
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParam);

    }

    /**
     *  获取默认使用的生成参数
     */
    private Map<String, Object> initParamentryentity() {
        // Same default-parameter map as in the edit-form plugin: each name in PARAM_LIST mapped to
        // its enum default value.
        Map<String, Object> paramMap = new HashMap<>(8);
        for (String param : InteractSceneConstant.PARAM_LIST) {
            InteractSceneParamEnum enumByName =  InteractSceneParamEnum.getInteractSceneParamEnumByName(param);
            int paramvalue = enumByName.getParamValue();
            paramMap.put(param, paramvalue);
        }
        return paramMap;
    }

    /**
     * 生成音视频记录
     *
     */
    private boolean setAudioOrVideo(Long adioId, String content, String type) {
        // 1代表音频，2代表视频
        if ("1".equals(type)){
            // "1" means audio; any other value, null included, goes to video.
            return this.setAudio(adioId, content);
        }else {
            return this.setVideo(adioId, content);
        }
    }
    /*
     *  生成视频
     */
    private boolean setVideo(Long adioId, String content){
        // Video generation needs the default parameter map.
        Map<String, Object> map = this.initParamentryentity();
        try{
            // The exception is logged and shown, so that one failing record does not stop batch
            // generation.
            FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId(adioId,content,map);
            // True means the request call returned without throwing.
            return true;
        } catch (Exception e){
            log.error("id为"+adioId+"的音视频记录生成失败："+e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("音视频生成异常。", "FatvsAudioVideoManagemFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
            return false;
        }
    }

    /*
    生成音频
     */
    private boolean setAudio(Long adioId, String content) {
        try{
            FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveAudioTaskId(adioId,content);
            return true;
        } catch (Exception e){
            log.error("id为" + adioId+"的音视频记录生成失败："+e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("音视频生成异常。", "FatvsAudioVideoManagemFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     *  在线查看音视频
     */
    private void playOnline(Long id) {
        // Both conditions must hold; a missing record and one whose status is not "1" give the
        // same "please generate" tip.
        QFilter[] qFilter = {new QFilter("id", "=", id),
                new QFilter("generate_status", "=", "1")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("fatvs_audio_video_managem", qFilter);
        if (null == dynamicObject) {
            this.getView().showTipNotification(ResManager.loadKDString("请生成音视频。", "FatvsAudioVideoManagemListFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
            return;
        }
        DynamicObject filepath = dynamicObject.getDynamicObject("filepath");

        // A generated record without a file reference is treated like one not generated.
        if (null ==filepath){
            this.getView().showTipNotification(ResManager.loadKDString("请生成音视频。", "FatvsAudioVideoManagemListFormPlugin_2", "fi-fatvs-formplugin", new Object[0])); return;
        }
        // 判断是否可用
        if("0".equals(dynamicObject.getString("enable"))){
            // Only enable "0" blocks playback; any other value passes.
            this.getView().showTipNotification(ResManager.loadKDString("请选择可用数据进行在线播放。", "FatvsAudioVideoManagemListFormPlugin_3", "fi-fatvs-formplugin", new Object[0]));
            return;
        }
        // The raw stored path is passed on; the player form turns it into a URL itself.
        String path = filepath.getString("path");
        // 跳转界面
        this.showAfterEntry(path, dynamicObject);
    }




    /*
    *  打开在线播放页面
     */
    private void showAfterEntry(String path, DynamicObject dynamicObject) {
        // Reads the employee reference, the type, the content and the name from the loaded record.
        DynamicObject employee = dynamicObject.getDynamicObject("employee");
        String type = dynamicObject.getString("type");
        String content = dynamicObject.getString("content");
        String name = dynamicObject.getString("name");
        IFormView view = this.getView();
        FormShowParameter showParam = new FormShowParameter();
        // Passes the custom parameters type, filePath, content and employeeId, which
        // FatvsPlayOnlineFormPlugin reads when it creates its data.
        showParam.setFormId("fatvs_play_online");
        showParam.setCustomParam("type", type);
        showParam.setCustomParam("filePath",path);
        showParam.setCustomParam("content",content);
        showParam.setCustomParam("employeeId", employee.getLong("id"));

        // 标题：名称加横杠加“在线播放”
        String caption = String.format(ResManager.loadKDString("%s-在线播放", "FatvsAudioVideoManagemListFormPlugin_4", "fi-fatvs-formplugin", new Object[0]), name);
        // For a record named X the caption is X, a hyphen and the localized play-online text.
        showParam.setCaption(caption);
        // Opens as a modal window over the list.
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);
    }

}
