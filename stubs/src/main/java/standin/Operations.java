// Stand-in part: the host's operations. An operation key of a form or list has a kind in the metadata
// ("operations" of a form, "listOperations" of an entity's list): save, delete, new, modify, refresh,
// close, donothing; beforeDoOperation may cancel it, afterDoOperation gets its result.
package standin;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;

public final class Operations {
    private Operations() {
    }

    public static OperationResult invoke(IFormView view, String key) {
        com.alibaba.fastjson.JSONObject ops = view.meta().json.getJSONObject(view.isList() ? "listOperations" : "operations");
        String kind = ops == null ? null : ops.getString(key);
        if (kind == null) {
            throw new IllegalArgumentException("No operation " + key + " on " + view.meta().id);
        }
        BillList list = Host.lists(view).isEmpty() ? null : (BillList) view.getControl(Host.lists(view).get(0));
        ListSelectedRowCollection selected = list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
        FormOperate source = new FormOperate(key, view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selected);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = run(view, kind, list, selected);
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(source, key, result)));
        return result;
    }

    private static OperationResult run(IFormView view, String kind, BillList list, ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        switch (kind) {
            case "save":
                result.getSuccessPkIds().add(Store.get().save(view.getModel().getDataEntity()));
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                view.getModel().setDataChanged(false);
                view.showSuccessNotification("保存成功。");
                break;
            case "delete":
                result = execute("delete", list.getEntityId(), selected.getPrimaryKeyValues());
                list.refresh();
                break;
            case "new": case "modify":
                BillShowParameter param = "base".equals(Meta.get(list.getEntityId()).model())
                        ? new BaseShowParameter() : new BillShowParameter();
                param.setFormId(list.getEntityId());
                if ("modify".equals(kind)) {
                    ListSelectedRow row = list.getCurrentSelectedRowInfo();
                    if (row == null) {
                        view.showTipNotification("请选择要执行的数据。");
                        result.setSuccess(false);
                        break;
                    }
                    param.setPkId(row.getPrimaryKeyValue());
                    param.setStatus(OperationStatus.EDIT);
                }
                view.showForm(param);
                break;
            case "refresh":
                Host.lists(view).forEach(k -> ((BillList) view.getControl(k)).refresh());
                break;
            case "close":
                view.close();
                break;
            default:
                break;
        }
        return result;
    }

    /** An operation run on stored records by pk, as OperationServiceHelper does. */
    public static OperationResult execute(String key, String entity, Object[] pks) {
        OperationResult result = new OperationResult();
        if (!"delete".equals(key)) {
            throw new IllegalArgumentException("No operation " + key + " on " + entity);
        }
        for (Object pk : pks) {
            if (Store.get().delete(entity, pk)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }
}
