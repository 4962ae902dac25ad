/*
 * Fills the delete result form from the custom parameters its opener set: the summary text goes
 * into the describe label, and the error messages, one per line, go into the content field.
 */
package kd.fi.fatvs.formplugin.bd;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 删除结果
 */
public class PositionDeleteResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label describe = this.getControl("describe");
        describe.setText((String) parameter.getCustomParam("describe"));
        Object errObj = parameter.getCustomParam("errorMsg");
        if (errObj != null) {
            StringBuilder val = new StringBuilder();
            // Only a List is joined; any other non-null value leaves content as an empty string.
            // For example, two messages give two lines, each ending in the platform line
            // separator.
            if (errObj instanceof List) {
                List<String> list = (List) errObj;
                for (String text : list) {
                    val.append(text).append(System.lineSeparator());
                }
            }
            this.getModel().setValue("content", val.toString());
        }
    }
}
