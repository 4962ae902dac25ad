/*
 * Drives the list of digital-employee image records (fatvs_employee). It formats the age,
 * operation and image columns, checks feature licences, and reroutes some operations. Delete,
 * enable and disable on several rows are cancelled and rerun through OperationServiceHelper, so
 * error messages can carry employee names; delete also removes linked file path records and files.
 * Voice binding runs as a chain: beforeDoOperation may ask for confirmation, then a voice lookup
 * opens, and closedCallBack saves the choice and fetches video URLs on a shared thread pool. The
 * operation key that beforeDoOperation puts in the page cache tells beforeShowBill which bill form
 * to open.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;
import kd.fi.fatvs.business.core.helper.FATVSFileHelper;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;
import kd.fi.fatvs.business.core.task.FATVSIFlyTekRequestMediaTask;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveMediaTaskIdTask;
import kd.fi.fatvs.common.utils.CalculateUtil;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;
import kd.fi.fatvs.formplugin.util.FATVSFormPluginUtil;

/**
 * 数字员工动/静态形象列表
 */
public class FATVSImageListPlugin extends AbstractListPlugin {

    /**
     * Static, so it is shared by every instance of the plugin and sized from the processor count;
     * closedCallBack submits video URL requests to it and then waits on each result.
     */
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("FATVSImageListPlugin",
            Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors() * 4, "fatvs");

    private static final String KEY_AGE = "age";

    /**
     * 语音字段标识
     */
    private static final String KEY_VOICE = "voice";

    /**
     * 视频展示地址字段标识
     */
    private static final String KEY_VIDEOURL = "videourl";

    /**
     * 形象类型字段标识
     */
    private static final String KEY_IMAGETYPE = "imagetype";

    /**
     * 形象编码字段标识
     */
    private static final String KEY_IMAGENUMBER = "imagenumber";

    /**
     * 寄语品牌宣传字段标识
     */
    private static final String KEY_MOTTO = "motto";

    /**
     * 试交互操作标识
     */
    private static final String KEY_TESTREQUEST = "testrequest";

    /**
     * 绑定语音操作标识
     */
    private static final String KEY_BINDVOICE = "bindvoice";

    /**
     * 新建动态按钮标识
     */
    private static final String KEY_NEWDYNAMIC = "newdynamic";

    /**
     * 语音选择表单关闭回调标识
     */
    private static final String CLOSE_CALLBACK_VOICE_SELECT = "closeCallbackVoiceSelect";

    /**
     * 绑定语音确认框回调标识
     */
    private static final String CONFIRM_CALLBACK_BIND_VOICE = "confirmCallbackBindVoice";

    /**
     * 缓存标识
     */
    private static final String PAGE_CACHE_OPERATE_KEY_NAME = "pageCacheOperateKeyName";

    /**
     * Rewrites display values column by column as rows are packaged: the age column gets a value
     * computed from the row's birthday, the operation column may hide the test-interaction item,
     * and the image column gets an absolute URL for built-in rows.
     */
    @SuppressWarnings("unchecked")
    public void packageData(PackageDataEvent e) {
        Object columnDesc = e.getSource();
        if (FATVSImageListPlugin.KEY_AGE.equals(((AbstractColumnDesc) columnDesc).getKey())) {
            DynamicObject data = e.getRowData();
            Date birthday = data.getDate("birthday");
            int age = CalculateUtil.calculateAge(birthday);
            e.setFormatValue(age);
        } else if (columnDesc instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
            DynamicObject data = e.getRowData();
            String imageType = data.getString(FATVSImageListPlugin.KEY_IMAGETYPE);
            for (OperationColItem operationColItem : operationColItems) {
                // Only rows with image type "2" keep the test-interaction item; every other
                // operation item is left as packaged.
                if (!"2".equals(imageType)
                        && FATVSImageListPlugin.KEY_TESTREQUEST.equals(operationColItem.getOperationKey())) {
                    operationColItem.setVisible(false);
                }
            }
        } else if ("image".equals(((AbstractColumnDesc) columnDesc).getKey())) {
            DynamicObject data = e.getRowData();
            // 内置
            if ("0".equals(data.getString("usertype"))) {
                // The stored path is rebased onto the tenant's domain context URL from "/images"
                // onward. For example, "x/images/a.png" yields the domain URL plus
                // "/images/a.png". A path without "/images" gives indexOf -1, so Math.max keeps
                // the whole path.
                String imageUrl = data.getString("image");
                e.setFormatValue(UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode())
                        + imageUrl.substring(Math.max(imageUrl.indexOf("/images"), 0)));
            }
        }
    }
    
    /**
     * Runs the PRO_FATVS feature licence check with the open event before the list is shown.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FatvsLicenseUtil.checkFeatureLicense("PRO_FATVS", e);
    }

    /**
     * Dispatches on the operation key. Each branch works from the selected rows or the operation's
     * own selection, and cancelling args stops the platform's own handling of that operation.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前操作
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        // 许可校验不通过时操作已取消，不再执行后续逻辑
        if (!checkDyLicense(operateKey, args)) {
            return;
        }

        // 获取当前视图
        IFormView view = getView();
        // Recorded before the branches so that beforeShowBill can pick the bill form; the modify
        // branch below may overwrite it.
        view.getPageCache().put(PAGE_CACHE_OPERATE_KEY_NAME, operateKey);
        // 获取当前已选行
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        if ("delete".equals(operateKey)) {
            // A single selected row goes through the normal operation. With two or more rows, the
            // platform operation is cancelled and showOperationResult runs it directly, so errors
            // can be relabelled with employee names.
            if (selectedRows.size() > 1) {
                args.setCancel(true);
                showOperationResult(view, selectedRows, "delete", ResManager.loadKDString("删除成功。", "FATVSImageListPlugin_4",
                        "fi-fatvs-formplugin", new Object[0]));
            }
        } else if (FATVSImageListPlugin.KEY_BINDVOICE.equals(operateKey)) {
            if (selectedRows.size() > 0) {
                // 检查是否存在已填写语音的数字员工
                Object[] ids = selectedRows.getPrimaryKeyValues();
                DynamicObjectCollection empDyoCol = QueryServiceHelper.query("fatvs_employee", "id,name,voice",
                        new QFilter("id", "in", ids).toArray());
                List<String> names = new ArrayList<>(empDyoCol.size());
                for (DynamicObject dyo : empDyoCol) {
                    // A voice id other than 0 means the employee already has a voice; those names,
                    // joined with "、", fill the re-bind confirmation.
                    if (dyo.getLong(FATVSImageListPlugin.KEY_VOICE) != 0) {
                        names.add(dyo.getString("name"));
                    }
                }
                // The confirm dialog returns through confirmCallBack with
                // CONFIRM_CALLBACK_BIND_VOICE, which opens the lookup only on Yes. When no
                // selected employee has a voice, the lookup opens straight away.
                if (!names.isEmpty()) {
                    view.showConfirm(String.format(ResManager.loadKDString("%s已经关联语音，是否重新关联？", "FATVSImageListPlugin_5",
                            "fi-fatvs-formplugin", new Object[0]), String.join("、", names)), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener(FATVSImageListPlugin.CONFIRM_CALLBACK_BIND_VOICE, this));
                } else {
                    showVoiceSelect(view);
                }
            }
        } else if (FATVSImageListPlugin.KEY_TESTREQUEST.equals(operateKey)) {
            // Uses the first row of the operation's selection data. The checks below run in order
            // and each cancels the operation with a message: image type "2", then a voice, then a
            // non-zero image number.
            Object id = args.getListSelectedData().get(0).getPrimaryKeyValue();
            DynamicObject empDyo =
                    BusinessDataServiceHelper.loadSingle(id, "fatvs_employee");
            Object imageNumber = empDyo.get(FATVSImageListPlugin.KEY_IMAGENUMBER);
            if (!"2".equals(empDyo.getString(FATVSImageListPlugin.KEY_IMAGETYPE))) {
                view.showTipNotification(
                        ResManager.loadKDString("请选择动态形象试交互。", "FATVSImageListPlugin_6", "fi-fatvs-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (empDyo.get(FATVSImageListPlugin.KEY_VOICE) == null) {
                view.showErrorNotification(ResManager.loadKDString("请为数字员工动态形象关联语音。", "FATVSImageListPlugin_7",
                        "fi-fatvs-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (imageNumber == null || Integer.parseInt(String.valueOf(imageNumber)) == 0) {
                view.showErrorNotification(ResManager.loadKDString("请为数字员工动态形象填写形象编码。", "FATVSImageListPlugin_12",
                        "fi-fatvs-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                String videoUrl = empDyo.getString(FATVSImageListPlugin.KEY_VIDEOURL);
                // 检查URL是否过期
                if (!FATVSIFlyTekHelper.checkMediaOutOfDate(videoUrl)) {
                    IFlyTekRequestDTO requestDTO = createRequestDTO(empDyo, null);
                    videoUrl = FATVSIFlyTekHelper.getVideoUrl(requestDTO);
                }
                // The %s placeholder is filled with an empty string, so this message carries no
                // employee name.
                if (StringUtils.isEmpty(videoUrl)) {
                    view.showErrorNotification(String.format(
                            ResManager.loadKDString("%s试交互错误，请稍后重试或联系管理员。", "FATVSImageListPlugin_8",
                                    "fi-fatvs-formplugin", new Object[0]),
                            ""));
                } else {
                    // 展示试交互视频
                    FATVSFormPluginUtil.showTestVideo(view, videoUrl);
                }
                // The URL is written back and saved whether or not it is empty, so an empty result
                // clears the stored URL, and the refresh below then shows that.
                empDyo.set(FATVSImageListPlugin.KEY_VIDEOURL, videoUrl);
                SaveServiceHelper.update(empDyo);

                // 如果没能获取视频地址，则刷新列表数据
                if (StringUtils.isEmpty(videoUrl)) {
                    view.invokeOperation("refresh");
                }
            }
        } else if ("enable".equals(operateKey)) {
            // Enable and disable use the same multi-row rerouting as delete, each with its own
            // success message.
            if (selectedRows.size() > 1) {
                args.setCancel(true);
                showOperationResult(view, selectedRows, "enable", ResManager.loadKDString("启用成功。", "FATVSImageListPlugin_10",
                        "fi-fatvs-formplugin", new Object[0]));
            }
        } else if ("disable".equals(operateKey)) {
            if (selectedRows.size() > 1) {
                args.setCancel(true);
                showOperationResult(view, selectedRows, "disable", ResManager.loadKDString("禁用成功。", "FATVSImageListPlugin_9",
                        "fi-fatvs-formplugin", new Object[0]));
            }
        } else if ("modify".equals(operateKey)) {
            // For modify, the cached key becomes newdynamic when the focused row's image type is
            // "2", so beforeShowBill opens the dynamic form. If the row is not found or has
            // another type, the plain modify key stays.
            QFilter idFilter = new QFilter("id", "=", ((Modify)args.getSource()).getListFocusRow().getPrimaryKeyValue());
            DynamicObject dyo = QueryServiceHelper.queryOne("fatvs_employee", FATVSImageListPlugin.KEY_IMAGETYPE, idFilter.toArray());
            view.getPageCache().put(PAGE_CACHE_OPERATE_KEY_NAME, 
                    dyo != null && "2".equals(dyo.getString(FATVSImageListPlugin.KEY_IMAGETYPE)) ? FATVSImageListPlugin.KEY_NEWDYNAMIC : operateKey);
        }
    }

    /**
     * Only the newdynamic operation, compared case-insensitively, needs the PRO_FATVS_VH licence.
     * On failure the operation is cancelled and false tells beforeDoOperation to stop; every other
     * key returns true.
     */
    private boolean checkDyLicense(String operateKey, BeforeDoOperationEventArgs args) {
        if (FATVSImageListPlugin.KEY_NEWDYNAMIC.equalsIgnoreCase(operateKey)
            && !FatvsLicenseUtil.checkLicense4New("PRO_FATVS_VH", this.getView())) {
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Runs delete, enable or disable for all selected ids in one call, then shows either the
     * success notice or the name-labelled errors, and refreshes the list when at least one row
     * succeeded.
     */
    @SuppressWarnings("unchecked")
    private void showOperationResult(IFormView view, ListSelectedRowCollection selectedRows, String operateKey,
        String successMsg) {
        Object[] ids = selectedRows.getPrimaryKeyValues();

        // Loaded before the operation runs, so the names and file path references of rows removed
        // by a delete are still available afterwards.
        Map<Object, DynamicObject> empMap =
                BusinessDataServiceHelper.loadFromCache(ids, "fatvs_employee");

        OperationResult operationResult = OperationServiceHelper
                .executeOperate(operateKey, "fatvs_employee", ids, null);
        // 校验结果
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        // A null or empty error list counts as full success. Otherwise only the operation result
        // dialog is shown, not the success notice.
        if (validateErrors == null || validateErrors.isEmpty()) {
            view.showSuccessNotification(successMsg);
        } else {
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                for (OperateErrorInfo errorInfo : allErrorInfo) {
                    String message = errorInfo.getMessage();
                    Object id = errorInfo.getPkValue();
                    DynamicObject emp = empMap.get(id);
                    // Looks for the character with code 65306 and keeps the text that starts two
                    // characters later. For example, if it is found at index 5, text from index 7
                    // is kept; if it is not found, -1 + 1 = 0 keeps the whole message. The
                    // employee name and "： " are put in front.
                    int index = message.indexOf(65306);
                    index = index >= 0 ? index + 2 : index + 1;
                    errorInfo.setMessage(emp.getString("name") + "： " + message.substring(index));
                }
            }
            view.showOperationResult(operationResult);
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (!successPkIds.isEmpty()) {
            // After a delete, the linked fatvs_filepath records are deleted by id and their
            // non-empty paths are passed to FATVSFileHelper.deleteFileByPath. Using sets drops
            // duplicates shared by several employees.
            if ("delete".equals(operateKey)) {
                Set<Object> filepathIdSet = new HashSet<>(successPkIds.size());
                Set<String> pathSet = new HashSet<>(successPkIds.size());
                for (Object id : successPkIds) {
                    DynamicObject filepathDyo = empMap.get(id).getDynamicObject("filepath");
                    if (filepathDyo != null) {
                        filepathIdSet.add(filepathDyo.get("id"));
                        if (StringUtils.isNotEmpty(filepathDyo.getString("path"))) {
                            pathSet.add(filepathDyo.getString("path"));
                        }
                    }
                }
                if (!filepathIdSet.isEmpty()) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fatvs_filepath"),
                            filepathIdSet.toArray());
                }
                if (!pathSet.isEmpty()) {
                    pathSet.forEach(FATVSFileHelper::deleteFileByPath);
                }
            }
            // The refresh runs only if at least one row succeeded, for any of the three
            // operations.
            view.invokeOperation("refresh");
        }
    }

    /**
     * Opens the voice lookup only when the user answered Yes to the bind-voice confirmation; other
     * answers and other callback ids do nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 通过messageBoxClosedEvent参数获取交互结果
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // 判断交互结果是否为“是”
        if (MessageBoxResult.Yes == messageBoxResult
                && FATVSImageListPlugin.CONFIRM_CALLBACK_BIND_VOICE.equalsIgnoreCase(actionId)) {
            showVoiceSelect(getView());
        }
    }

    /**
     * Opens the enabled fatvs_employeevoice records in a modal, single-select lookup list of 960
     * by 580. The choice comes back through closedCallBack under CLOSE_CALLBACK_VOICE_SELECT.
     */
    private void showVoiceSelect(IFormView view) {
        // 构造一个ListShowParameter
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
        filterParam.getQFilters().add(new QFilter("enable", "=", '1'));
        // 设置页面Id
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setBillFormId("fatvs_employeevoice");
        listShowParameter.setCloseCallBack(
                new CloseCallBack(this.getClass().getName(), FATVSImageListPlugin.CLOSE_CALLBACK_VOICE_SELECT));
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        // 设置页面大小
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // 打开语音选择列表
        view.showForm(listShowParameter);
    }

    /**
     * Applies the chosen voice to the employees still selected in the list and fetches new video
     * URLs for those with image type "2". It then saves them, starts the media task id request for
     * each changed employee, and reports failures by name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 判断是哪一个弹出页面关闭后回传的值
        if (FATVSImageListPlugin.CLOSE_CALLBACK_VOICE_SELECT.equals(key)) {
            /*
             * returnData为弹出页面关闭时回传的值
             * 这里returnData为空代表操作取消，否则为所选的语音行
             */
            IFormView view = this.getView();
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object voiceId = selectedRows.get(0).getPrimaryKeyValue();
            String voiceNumber = selectedRows.get(0).getNumber();
            // Employees are reloaded in full from the list's current selection, not from the
            // lookup's return data, which holds only the voice row.
            DynamicObject[] empDyoArr =
                    BusinessDataServiceHelper.load(this.getSelectedRows().getPrimaryKeyValues(),
                            EntityMetadataCache.getDataEntityType("fatvs_employee"));
            // 异步方式请求视频地址
            List<Future<String>> futureList = new ArrayList<>(empDyoArr.length);
            List<Integer> idxList = new ArrayList<>(empDyoArr.length);
            List<String> names = new ArrayList<>(empDyoArr.length);
            List<DynamicObject> empDyoList = new ArrayList<>(empDyoArr.length);
            for (int i = 0; i < empDyoArr.length; i++) {
                DynamicObject dyo = empDyoArr[i];
                // Employees already bound to this voice are left out entirely: they are not saved,
                // not requested and not reported.
                if (voiceId.equals(dyo.get("voice_id"))) {
                    continue;
                }
                empDyoList.add(dyo);
                dyo.set("voice_id", voiceId);
                // Only image type "2" needs a video; a missing or zero image number is reported by
                // name instead of being requested.
                if ("2".equals(dyo.getString(FATVSImageListPlugin.KEY_IMAGETYPE))) {
                    Object imageNumber = dyo.get(FATVSImageListPlugin.KEY_IMAGENUMBER);
                    if (imageNumber == null || Integer.parseInt(String.valueOf(imageNumber)) == 0) {
                        names.add(dyo.getString("name"));
                    } else {
                        // idxList keeps the array index of each submitted task, so position i in
                        // futureList maps back to empDyoArr[idxList.get(i)]. For example, if
                        // employees 0 and 2 were submitted, future 1 belongs to employee 2.
                        idxList.add(i);
                        IFlyTekRequestDTO requestDTO = createRequestDTO(dyo, voiceNumber);
                        // Passes the chosen voice number explicitly, so createRequestDTO does not
                        // read it from the employee's voice reference.
                        futureList.add(threadPool.submit(new FATVSIFlyTekRequestMediaTask(requestDTO)));
                    }
                }
            }
            // 异步方式处理获取视频地址结果
            for (int i = 0; i < idxList.size(); i++) {
                DynamicObject dyo = empDyoArr[idxList.get(i)];
                try {
                    // This blocks until each task finishes. On an exception the video URL is
                    // cleared and the name is reported, as for an empty URL.
                    String videoUrl = futureList.get(i).get();
                    dyo.set(FATVSImageListPlugin.KEY_VIDEOURL, videoUrl);
                    if (StringUtils.isEmpty(videoUrl)) {
                        names.add(dyo.getString("name"));
                    }
                } catch (InterruptedException | ExecutionException e) {
                    dyo.set(FATVSImageListPlugin.KEY_VIDEOURL, null);
                    names.add(dyo.getString("name"));
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt flag after catching InterruptedException, so code
                        // further up the thread can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Only the changed employees are saved, with their new voice and, for image type "2",
            // the fetched or cleared video URL; the task id request then runs once for each saved
            // employee.
            SaveServiceHelper.update(empDyoList.toArray(new DynamicObject[0]));
            for (DynamicObject dyo : empDyoList) {
                FATVSRequestSaveMediaTaskIdTask.getInstance()
                    .requestAndSaveMediaTaskId(dyo.getLong("id"), null, null, "0");
            }
            // The success notice is shown whenever the loop ends; names of failed employees come
            // as a separate tip.
            view.showSuccessNotification(
                    ResManager.loadKDString("关联语音成功。", "FATVSImageListPlugin_11", "fi-fatvs-formplugin", new Object[0]));
            if (!names.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString("%s试交互错误，请稍后重试或联系管理员。", "FATVSImageListPlugin_8",
                        "fi-fatvs-formplugin", new Object[0]), String.join("、", names)));
            }
            view.invokeOperation("refresh");
        }
    }

    /**
     * Opens fatvs_image_dynamic when the cached operation key is newdynamic, whether set by that
     * operation or by modify on an image type "2" row. Every other key, or no cached key, opens
     * fatvs_image.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String operateKey = getView().getPageCache().get(PAGE_CACHE_OPERATE_KEY_NAME);
        BillShowParameter parameter = e.getParameter();
        parameter.setFormId(FATVSImageListPlugin.KEY_NEWDYNAMIC.equals(operateKey)
                ? "fatvs_image_dynamic" : "fatvs_image");
    }

    /**
     * Builds the media request from the employee's image number and motto plus a voice number: the
     * given one if non-empty, otherwise the number of the employee's voice reference. The
     * remaining arguments are fixed, with the background image URL rebased onto the tenant's
     * domain.
     */
    private IFlyTekRequestDTO createRequestDTO(DynamicObject empDyo, String voiceNumber) {
        return new IFlyTekRequestDTO(StringUtils.isEmpty(voiceNumber) ? empDyo.getDynamicObject(FATVSImageListPlugin.KEY_VOICE).getString("number")
                : voiceNumber,
                empDyo.getInt(FATVSImageListPlugin.KEY_IMAGENUMBER), empDyo.getString(FATVSImageListPlugin.KEY_MOTTO),
                "0", "[0,0,1080,960]",
                UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode())
                        + "/kingdee/fi/fatvs/fatvs_smart_screen/static/537498f2-d2b9-4c14-8af4-9db6ca0d2b51.png",
                "856", "480", "mp4", 1.0F, "0");
    }
}
