/*
 * Shows and replaces an avatar image on a list-based parameter form. Before data binds, the image
 * control is given the avatar URL stored in the iFlyTek parameter map. After an upload, the image
 * shows the first file's full URL and the same URL is written to the cosmic_avatar model field, so
 * the picture and the saved value match.
 */
package kd.fi.fatvs.formplugin.param;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;

public class ParamUploadPlugin extends AbstractListPlugin implements UploadListener {

    public final static String IMAGE_COTROL = "avatar";
    public final static String COSMIC_AVATAR = "cosmic_avatar";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> iFlyTekParam = FATVSIFlyTekHelper.getIFlyTekParam();
        // A missing key becomes an empty string, so the image keeps its default picture and setUrl
        // is never passed null.
        String avatar = (String) Optional.ofNullable(iFlyTekParam.get(COSMIC_AVATAR)).orElse("");
        if (StringUtils.isNotEmpty(avatar)) {
            Image image = this.getView().getControl(IMAGE_COTROL);
            image.setUrl(avatar);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Image image = this.getControl(IMAGE_COTROL);
        // Registering the plugin as the image's upload listener is what routes uploads to the
        // upload method below.
        image.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        // Only the first of several uploaded files is used. An empty array leaves both the image
        // and the field unchanged.
        if (urls.length > 0) {
            // The upload gives a path, which is turned into a full image URL so the same string
            // both displays and is stored.
            String url = UrlService.getImageFullUrl((String) urls[0]);
            Image image = this.getView().getControl(IMAGE_COTROL);
            image.setUrl(url);
            this.getView().getModel().setValue(COSMIC_AVATAR, url);
        }
    }
}
