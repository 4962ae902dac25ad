/*
 * Edits a voice record whose audio URL comes from FATVSIFlyTekHelper for the voice number and
 * text, and plays it in the audioap control. Changing the text fetches and plays a new URL.
 * Changing the number blanks the stored URL and stops playback. The listening_test operation
 * checks both fields, reuses a stored URL or fetches one, then plays and stores it. execAudio
 * drives the player and saveAudioUrl writes the audiourl field; a blank URL sends the player to
 * its stop branch.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Audio;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fatvs.business.core.dto.request.IFlyTekRequestDTO;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;

/**
 * <p> 员工菜单-语音表单页
 */
public class EmployeeVoiceFormPlugin extends AbstractFormPlugin {

    /**
     * 页面缓存标识键
     */
    private static final String PAGE_CACHE_HINT = "pageCacheHint";

    /**
     * 属性值改变事件
     *
     * @param e 值改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (propertyName.equalsIgnoreCase("audiotext")) {
            Object audiotext = getModel().getValue("audiotext");
            // Clearing the text blanks the stored URL with a single space, which
            // StringUtils.isBlank treats as blank; the player is left as it is.
            if (StringUtils.isBlank(audiotext)) {
                saveAudioUrl(" ");
            } else {
                changeAudioUrlWhenChangeText();
            }
        } else if (propertyName.equalsIgnoreCase("number")) {
            // A new number makes the old URL stale; the blank argument sends execAudio to its stop
            // branch.
            saveAudioUrl(" ");
            execAudio(" ");
        } else if (propertyName.equalsIgnoreCase("audiourl")) {
            // Any change of audiourl leaves a marker in the page cache under pageCacheHint.
            this.getPageCache().put(PAGE_CACHE_HINT, "mark");
        }
    }

    /**
     * 点击按钮事件
     *
     * @param args 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The key is compared ignoring case; the operation is not cancelled, so it goes on after
        // the test plays.
        if (operateKey.equalsIgnoreCase("listening_test")) {
            listeningTest();
        }
    }

    /**
     * 绑定数据事件
     *
     * @param e 绑定事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        IDataModel model = getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            // Only edit mode locks the number; a new voice can still set one.
            view.setEnable(Boolean.FALSE, "number");
        }
        Object audiourl = model.getValue("audiourl");
        if (StringUtils.isNotBlank(audiourl)) {
            // A stored URL starts playing as soon as the form is bound.
            execAudio(audiourl.toString());
        }
    }

    /**
     * 试听逻辑
     */
    private void listeningTest() {
        IDataModel model = getModel();
        Object number = model.getValue("number");
        Object audiotext = model.getValue("audiotext");
        // Number is checked before text, so when both are blank only the number error shows.
        if (StringUtils.isBlank(number)) {
            getView().showErrorNotification(ResManager.loadKDString("语音编码不能为空。",
                    "EmployeeVoiceFormPlugin_1", "fi-fatvs-formplugin", new Object[]{}));
            return;
        }
        if (StringUtils.isBlank(audiotext)) {
            getView().showErrorNotification(ResManager.loadKDString("试听音频文本不能为空。",
                    "EmployeeVoiceFormPlugin_2", "fi-fatvs-formplugin", new Object[]{}));
            return;
        }
        Object audioUrl = getModel().getValue("audiourl");
        // A stored URL is reused without a new request; a URL is fetched only when the stored one
        // is blank.
        if (StringUtils.isBlank(audioUrl)) {
            audioUrl = getAudioUrl(number.toString(), audiotext.toString());
        }
        // getAudioUrl returns an empty string on any exception, so a failed request lands here.
        if (StringUtils.isBlank(audioUrl)) {
            getView().showErrorNotification(ResManager.loadKDString("试听错误，请稍后重试或联系管理员。",
                    "EmployeeVoiceFormPlugin_0", "fi-fatvs-formplugin", new Object[]{}));
            return;
        }
        execAudio(audioUrl.toString());
        // Storing the played URL lets the next listening test reuse it without a request.
        saveAudioUrl(audioUrl.toString());
    }

    /**
     * 文本改变时同步改变音频链接
     */
    private void changeAudioUrlWhenChangeText() {
        IDataModel model = getModel();
        Object number = model.getValue("number");
        Object audiotext = model.getValue("audiotext");
        // Without both number and text no URL can be made, so the stored URL is blanked and the
        // player stopped.
        if (StringUtils.isBlank(number) || StringUtils.isBlank(audiotext)) {
            saveAudioUrl(" ");
            execAudio("");
            return;
        }
        String audioUrl = getAudioUrl(number.toString(), audiotext.toString());
        // A failed fetch gives an empty URL, which stops the player and is stored as the new
        // audiourl value.
        execAudio(audioUrl);
        saveAudioUrl(audioUrl);
    }

    /**
     * 更改控件内容
     *
     * @param audionUrl 音频链接
     */
    private void execAudio(String audionUrl) {
        Audio audioCtl = getView().getControl("audioap");
        if (StringUtils.isNotBlank(audionUrl)) {
            audioCtl.setSrc(audionUrl);
            audioCtl.play();
        } else {
            // The stop branch replaces the source with the text error before releasing and
            // pausing, so the earlier clip does not keep playing.
            audioCtl.setSrc("error");
            audioCtl.release();
            audioCtl.pause();
        }
        // Refreshes audioap so the new source and play state reach the page.
        getView().updateView("audioap");
    }

    /**
     * 识别编号和文字获取音频链接
     *
     * @param number 编号
     * @param audiotext 文本
     * @return 音频链接
     */
    private String getAudioUrl(String number, String audiotext) {
        // Requests mp3 output for the given number and text.
        IFlyTekRequestDTO requestDTO = new IFlyTekRequestDTO(number,audiotext,"mp3");
        try {
            return FATVSIFlyTekHelper.getAudioUrl(requestDTO);
        } catch (Exception e) {
            // Every failure becomes an empty string, which callers treat as no URL.
            return "";
        }
    }

    /**
     * 将音频链接保存到语音
     *
     * @param audionUrl 音频链接
     */
    private void saveAudioUrl(String audionUrl) {
        getModel().setValue("audiourl", audionUrl);
    }
}
