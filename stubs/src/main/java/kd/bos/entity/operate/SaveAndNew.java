// Stand-in for the platform's kd.bos.entity.operate.SaveAndNew: the source of a save-and-new operation (see README).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;

public class SaveAndNew extends Save {
    public SaveAndNew(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
