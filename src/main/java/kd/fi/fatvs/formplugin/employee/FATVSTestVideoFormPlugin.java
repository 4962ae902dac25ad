/*
 * Plays a video in the "videoap" control as soon as new form data is created, taking its source
 * address from the "videourl" custom parameter the form was opened with.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.form.control.Video;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FATVSTestVideoFormPlugin extends AbstractFormPlugin {

    private static final String KEY_VIDEOURL = "videourl";
    @Override
    public void afterCreateNewData(EventObject e) {
       Video videoAp = this.getControl("videoap");
       Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
       videoAp.setSrc(String.valueOf(customParams.get(KEY_VIDEOURL)));
        videoAp.play();
    }
}
