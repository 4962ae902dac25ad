/*
 * Plugin for the play-online form that configures the player from the custom parameters set by the
 * list plugin (type, filePath, content, employeeId). It turns the path into a URL, loads the
 * employee, and for type "2" hides the picture and audio areas and plays the URL in the video
 * control. Any other type shows the employee avatar, and type "1" also hides the video area and
 * gives the URL to the audio control. The content goes to the information field. Clicking
 * playvectorap starts the audio control.
 */
package kd.fi.fatvs.formplugin.audiovideomanagem;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Audio;
import kd.bos.ext.form.control.Video;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.core.helper.FATVSFileHelper;

/**
 * 在线播放音视频表单插件
 */
public class FatvsPlayOnlineFormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        String interactType = (String) parameter.getCustomParam("type");
        String path = (String) parameter.getCustomParam("filePath");
        String content = (String) parameter.getCustomParam("content");
        Object employeeId = parameter.getCustomParam("employeeId");

        // FATVSFileHelper turns the stored file path into the URL used as the media source.
        String urlByPath = FATVSFileHelper.getUrlByPath(path);
        DynamicObject empDyo = BusinessDataServiceHelper.loadSingleFromCache(employeeId, "fatvs_employee");
        // 类型，1，音频，2，视频
        if ("2".equals(interactType)) {
            // Video mode hides both the picture and the audio areas, so only the video player
            // remains.
            view.setVisible(false, "pictureflex", "audioflex");
            Video videoAp = this.getControl("videoap");
            videoAp.setSrc(urlByPath);

        } else {
            // Avatar rule: for usertype "0" the picture is webUrl plus the avatar from "/images"
            // onward, e.g. "a/images/p.png" gives webUrl + "/images/p.png"; if "/images" is
            // absent, indexOf gives -1, Math.max makes it 0, and the whole avatar is appended.
            // Other user types use the avatar as stored.
            String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
           // 获取员工头像
            String avatarUrl = empDyo.getString("avatar");
            // 音频时隐藏视频区域
            if ("1".equals(interactType)) {
                view.setVisible(false, "videoflex");
                // 把path赋值给音频组件
                Audio audioAp = this.getControl("audioap");
                audioAp.setSrc(urlByPath);
            }
            // 显示员工的头像
            model.setValue("picturefield", "0".equals(empDyo.getString("usertype")) ? webUrl + avatarUrl.substring(Math.max(avatarUrl.indexOf("/images"), 0)) : avatarUrl);

        }
        // 在线播放时，把content赋值到information字段上
        model.setValue("information", content);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on playvectorap are routed to click().
        this.addClickListeners("playvectorap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The key is compared ignoring case.
        if ("playvectorap".equalsIgnoreCase(key)) {
            Audio audioAp = this.getControl("audioap");
            // Plays the audio control whatever type the form was opened with.
            audioAp.play();
        }
    }
}
