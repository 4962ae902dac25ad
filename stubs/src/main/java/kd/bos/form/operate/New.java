// Stand-in for the platform's kd.bos.form.operate.New: the source of a list's new operation (see README).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class New extends FormOperate {
    public New(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
