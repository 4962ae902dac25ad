// Stand-in for the platform's kd.bos.form.operate.FormOperate: the source of an operation event (see README).
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final IFormView view;
    private ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** Stand-in wiring: the focused row of the list the operation runs on. */
    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public CloseCallBack getCloseCallBack() {
        return new CloseCallBack(view, operateKey);
    }
}
