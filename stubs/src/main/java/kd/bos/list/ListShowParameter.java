// Stand-in for the platform's kd.bos.list.ListShowParameter: what a list (or an F7 list) is opened with (see README).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
