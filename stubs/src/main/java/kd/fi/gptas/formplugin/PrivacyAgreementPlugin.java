// Stand-in for the plug-in of the GPT platform's form gai_privacy_agreement: shows the agreement (param htmlTip); btnagree records the agreement of param agreementType in the settings "privacy" that PrivacyUtil reads and returns "agree" to the opener; closing it otherwise returns nothing (see README).
package kd.fi.gptas.formplugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Store;

public class PrivacyAgreementPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnagree");
    }

    @Override
    public void beforeBindData(EventObject e) {
        String agreementType = (String) getView().getFormShowParameter().getCustomParam("agreementType");
        ((Label) getControl("tip")).setText(agreementType + ": " + getView().getFormShowParameter().getCustomParam("htmlTip"));
    }

    @Override
    public void click(EventObject e) {
        if ("btnagree".equals(((Control) e.getSource()).getKey())) {
            String agreementType = (String) getView().getFormShowParameter().getCustomParam("agreementType");
            JSONObject settings = Store.get().settings;
            if (settings.getJSONObject("privacy") == null) {
                settings.put("privacy", new JSONObject());
            }
            settings.getJSONObject("privacy").put("tenantAgreement".equals(agreementType) ? "adminAgree" : "userAgree", Boolean.TRUE);
            getView().returnDataToParent("agree");
            getView().close();
        }
    }
}
