// Stand-in for the platform's kd.bos.mvc.form.FormView: an open form (see README).
package kd.bos.mvc.form;

import java.util.List;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Meta;

public class FormView extends IFormView {
    public FormView(Meta meta, FormShowParameter param, IFormView parent, List<AbstractFormPlugin> plugins) {
        super(meta, param, parent, plugins);
    }

    public String getFormId() {
        return getFormShowParameter().getFormId();
    }
}
