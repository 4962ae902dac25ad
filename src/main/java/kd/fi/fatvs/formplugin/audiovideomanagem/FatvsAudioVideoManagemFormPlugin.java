/*
 * Edit-form plugin for one audio/video record that starts generation of the media right after a
 * save. Before a save it moves the deadline to the last second of its day and sets status "C".
 * After a successful save it stores the first saved primary key in curAudioId, asks
 * FATVSRequestSaveAudioMediaTaskIdTask for audio (type "1") or for video with default parameters
 * (any other type) from the content field, and then closes the form. The employee lookup is
 * filtered by the chosen type, and changing the type clears the employee. curAudioId is set only
 * in afterDoOperation, so setAudio and setVideo read it only after a save.
 */
package kd.fi.fatvs.formplugin.audiovideomanagem;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveAudioMediaTaskIdTask;
import kd.fi.fatvs.common.constant.InteractSceneConstant;
import kd.fi.fatvs.common.enums.InteractSceneParamEnum;

/**
 * 音视频管理表单插件：保存后生成音视频
 */
public class FatvsAudioVideoManagemFormPlugin extends AbstractFormPlugin implements  BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(FatvsAudioVideoManagemFormPlugin.class);
    // 当前保存记录的id
    private Long curAudioId;

    @Override
    public void initialize() {
        super.initialize();
        // 员工F7的过滤
        BasedataEdit employeeF7 = this.getControl("employee");
        // Registers this plugin so beforeF7Select runs before the employee lookup opens; only this
        // control is registered here.
        employeeF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Generation runs only after a save that succeeded; a failed save keeps the form open and
        // starts nothing.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // The form saves a single record, so the first success primary key is the record just
            // saved; the cast expects a Long key.
            curAudioId = (Long) e.getOperationResult().getSuccessPkIds().get(0);
            // 保存后生成音视频
            setAudioOrVideo();
            // 关闭窗口
            this.getView().close();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only a Save operation is adjusted; other operations pass through unchanged.
        if (e.getSource() instanceof Save) {
            // 转换deadline_date字段为当天的最后一秒，yyyy-MM-dd 23:59:59
            Date deadlineDate = this.getModel().getDataEntity().getDate("deadline_date");
            // An empty deadline is left empty.
            if (deadlineDate != null) {
                // Example: a deadline stored as 00:00:00 becomes 23:59:59.000 of the same day,
                // using the default time zone of the Calendar.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(deadlineDate);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                // Milliseconds are zeroed so the stored value is exactly 23:59:59.000.
                calendar.set(Calendar.MILLISECOND, 0);
                Date newDate = calendar.getTime();
                this.getModel().getDataEntity().set("deadline_date", newDate);
            }
            // 设置单据状态
            this.getModel().getDataEntity().set("status", "C");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        // Filters are appended to this list, so they restrict the rows the lookup shows.
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        if ("employee".equals(key)) {
            // Enabled and entry-status filters are added before the type check, so on an empty
            // type they are the only filters present when the method returns.
            qFilters.add(new QFilter("enable", "=", "1").and("entrystatus", "=", "1"));
            String type = (String) this.getModel().getValue( "type");
            if (StringUtils.isEmpty(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择类型。", "FatvsAudioVideoManagemFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
                return;
            }
            // 选择音频时，过滤出有声音的人
            if ("1".equals(type)) {
                // Audio type: audio image type and a voice value above 0.
                qFilters.add(new QFilter("imagetype", "=", "1").and("voice", ">", 0));
                // 选择视频时，过滤出有形象编号的人
            } else if ("2".equals(type)) {
                // Video type requires an image number above 0 (an empty one is 0). Any other type value adds no extra filter.
                qFilters.add(new QFilter("imagetype", "=", "2").and("imagenumber", ">", 0));
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only a change of "type" is handled; other fields fall through.
        switch (name){
            // 选择音视频类型后，清空员工字段
            case "type":
                // The employee filter depends on the type, so a previously chosen employee may not
                // match the new type and is cleared.
                model.setValue("employee", null);
                break;
        }
    }

    /**
     *  获取默认使用的生成参数
     */
    private Map<String, Object> initParamentryentity() {
        // Maps each name in PARAM_LIST to its enum's default int value; a repeated name keeps the
        // last value.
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
    private void setAudioOrVideo() {
        // The type is read after the save; "1" means audio and any other value, empty included,
        // goes to video.
        Object type = this.getModel().getValue("type");
        // 1代表音频，2代表视频
        if ("1".equals(type)){
            this.setAudio();
        }else {
            this.setVideo();
        }
    }
    /*
     *  生成视频
     */
    private void setVideo(){
        IDataModel model = this.getModel();
        Map<String, Object> map = this.initParamentryentity();
        try{
            // Video generation gets the saved id, the content text and the default parameter map.
            FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId(this.curAudioId,(String) model.getValue("content"),map);
        } catch (Exception e){
            // The error is logged with the record id and shown; afterDoOperation still closes the
            // form after this returns.
            log.error("id为"+this.getModel().getValue("id")+"的音视频记录生成失败："+e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("音视频生成异常。", "FatvsAudioVideoManagemFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
        }
    }

    /*
    生成音频
     */
    private void setAudio() {
        IDataModel model = this.getModel();
        try{
            // Audio generation needs only the saved id and the content, no parameter map.
            FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveAudioTaskId(this.curAudioId,(String) model.getValue("content"));
        } catch (Exception e){
            log.error("id为"+this.getModel().getValue("id")+"的音视频记录生成失败："+e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("音视频生成异常。", "FatvsAudioVideoManagemFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
        }
    }





}
