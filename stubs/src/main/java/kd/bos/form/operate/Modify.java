// Stand-in for the platform's kd.bos.form.operate.Modify: the source of a list's modify operation (see README).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class Modify extends FormOperate {
    public Modify(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
