/*
 * Fills the self-introduction dialog for one digital employee from custom parameters passed by its
 * opener. interactType "1" shows the employee's file as video, "2" shows it as audio beside the
 * avatar, and any other value shows only the avatar. When autoInteract is false, autoplay is
 * switched off on the client, and a click on playvectorap plays the audio control.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Audio;
import kd.bos.ext.form.control.Video;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.core.helper.FATVSFileHelper;

/**
 * 数字员工自我介绍交互
 */
public class FATVSSelfIntroduceFormPlugin extends AbstractFormPlugin {

    /**
     * All inputs come from the show parameter's custom params, and the employee is read from cache
     * by employeeId. Its filepath reference, when present, gives the media URL; otherwise an empty
     * source is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        Object employeeId = parameter.getCustomParam("employeeId");
        String interactType = (String)parameter.getCustomParam("interactType");
        Boolean autoInteract = (Boolean)parameter.getCustomParam("autoInteract");
        String selfIntroduceText = (String)parameter.getCustomParam("selfIntroduceText");
        
        // 获取数字员工信息
        DynamicObject empDyo = BusinessDataServiceHelper.loadSingleFromCache(employeeId,
            "fatvs_employee");
        // 根据交互类型调整展示样式
        if ("1".equals(interactType)) {
            // 视频
            view.setVisible(Boolean.FALSE, new String[] { "pictureflex", "audioflex" });
            // 初始是否自动播放
            if (!autoInteract) {
                setAutoPlayFalse("videoap");
            }
            // 视频链接
            DynamicObject filepathDyo = empDyo.getDynamicObject("filepath");
            Video videoAp = this.getControl("videoap");
            videoAp.setSrc(filepathDyo == null ? "" : FATVSFileHelper.getUrlByPath(filepathDyo.getString("path")));
        } else {
            // webUrl and avatarUrl feed the picture field set after this branch. Built-in avatars
            // (usertype "0") are rebased onto the tenant domain from "/images" onward, and other
            // avatars are kept as stored; the video branch sets no picture.
            String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            String avatarUrl = empDyo.getString("avatar");
            if ("2".equals(interactType)) {
                // 语音
                view.setVisible(Boolean.FALSE, new String[] { "videoflex" });
                if (!autoInteract) {
                    setAutoPlayFalse("audioap");
                }
                // 语音链接
                DynamicObject filepathDyo = empDyo.getDynamicObject("filepath");
                Audio audioAp = this.getControl("audioap");
                audioAp.setSrc(filepathDyo == null ? "" : FATVSFileHelper.getUrlByPath(filepathDyo.getString("path")));
            } else {
                // 图片
                view.setVisible(Boolean.FALSE, new String[] { "videoflex", "audioflex" });
            }
            // 内置
            model.setValue("picturefield",
                "0".equals(empDyo.getString("usertype")) ? webUrl + avatarUrl.substring(Math.max(avatarUrl.indexOf("/images"), 0)) : avatarUrl);
        }
        // 自我介绍文本
        model.setValue("information", selfIntroduceText);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮点击事件监听
        this.addClickListeners(new String[]{"playvectorap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceView = (Control)evt.getSource();
        String key = sourceView.getKey();
        // Only playvectorap is registered in registerListener, so any other click is left to the
        // base handling.
        if ("playvectorap".equalsIgnoreCase(key)) {
            // 播放语音
            Audio audioAp = this.getControl("audioap");
            audioAp.play();
        }
    }
    
    /**
     * 非自动播放
     */
    private void setAutoPlayFalse(String controlId) {
        // Sends client action "u" with autoPlay set to false for the control key given in "k", so
        // that video or audio control does not start on its own.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("autoPlay", false);
        dataMap.put("k", controlId);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }
}
