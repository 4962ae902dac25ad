// Stand-in for the platform's kd.bos.form.operate.FormOperate: the source of an operation event (see README).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final IFormView view;

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }
}
