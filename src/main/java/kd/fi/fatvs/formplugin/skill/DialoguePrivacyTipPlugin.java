/*
 * Fills a tip dialog from the caller's custom parameters and reports confirmation back to the
 * caller. A non-blank "htmlTip" replaces the label text, and any non-blank "nobtn" hides the OK
 * button. Clicking OK hands the string "visiablePrivacy" to the parent view and closes the dialog.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DialoguePrivacyTipPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(DialoguePrivacyTipPlugin.class);

    private static final String BTNOK = "btnok";
    private static final String IMAGEAP = "imageap";
    private static final String TIP = "tip";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String htmlTip = (String) parameter.getCustomParam("htmlTip");
        if (StringUtils.isNotBlank(htmlTip)) {
            Label label = this.getControl(TIP);
            label.setText(htmlTip);
        }
        // Only presence matters: any non-blank value hides the button, and a missing parameter
        // counts the same as blank.
        String nobtn = (String) Optional.ofNullable(parameter.getCustomParam("nobtn")).orElse("");
        if (StringUtils.isNotBlank(nobtn)) {
            this.getView().setVisible(false, BTNOK);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTNOK.equals(key)) {
            // Data is returned before close while the view still exists; this string is the only
            // value the dialog sends to its parent.
            this.getView().returnDataToParent("visiablePrivacy");
            this.getView().close();
        }
    }
}
