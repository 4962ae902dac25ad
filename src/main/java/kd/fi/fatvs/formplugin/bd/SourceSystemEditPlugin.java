/*
 * Locks the source system's number field each time a record loads, so an existing number cannot be
 * edited.
 */
package kd.fi.fatvs.formplugin.bd;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class SourceSystemEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 源系统 number 字段不允许编辑
        getView().setEnable(Boolean.FALSE, new String[]{"number"});
    }
}
