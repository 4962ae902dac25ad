// Stand-in for the platform's kd.bos.entity.operate.Save: the source of a save operation (see README).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
