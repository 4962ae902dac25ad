// Stand-in part: the host's operations. An operation key of a form or list has a kind in the metadata
// ("operations" of a form, "listOperations" of an entity's list): save, saveandnew, delete, enable,
// disable, new, modify, refresh, close, donothing. beforeDoOperation may cancel it, afterDoOperation gets
// its result. A save first refuses blank mandatory fields (the metadata's "mustInput" and the plug-ins'
// setMustInput), a list operation named in "selectRows" an empty selection. Operations on stored records
// validate as the platform does: a referenced record is not deleted, an enabled one is not enabled again,
// a disabled one not disabled again.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Runs an operation key by looking up its kind in the view's metadata: "operations" for a form,
 * "listOperations" for a list, with text after a colon naming the entry for newentry or
 * deleteentry. For save kinds it first checks mandatory fields, and for a list key named in
 * selectRows it checks for an empty selection. It then fires beforeDoOperation, runs the kind and
 * fires afterDoOperation with the result; a null return means it stopped before running. Save
 * writes through Store, or into the app's parameter object for a param form, and switches the form
 * to edit. Delete, enable and disable go through execute, which loads each pk, skips records that
 * are not found and gathers per-record errors into one ValidateResult. New, modify and list links
 * open the record's form through showBill after beforeShowBill. Kinds that run does not handle
 * return the new result unchanged.
 */
public final class Operations {
    private Operations() {
    }

    private static String kind(IFormView view, String key) {
        JSONObject ops = view.meta().json.getJSONObject(view.isList() ? "listOperations" : "operations");
        String kind = ops == null ? null : ops.getString(key);
        if (kind == null) {
            throw new IllegalArgumentException("No operation " + key + " on " + view.meta().id);
        }
        return kind;
    }

    public static OperationResult invoke(IFormView view, String key) {
        String kind = kind(view, key).split(":")[0];
        BillList list = Host.lists(view).isEmpty() ? null : (BillList) view.getControl(Host.lists(view).get(0));
        ListSelectedRowCollection selected = list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
        FormOperate source = "save".equals(kind) ? new Save(key, view) : "saveandnew".equals(kind)
                ? new SaveAndNew(key, view) : "new".equals(kind) ? new New(key, view)
                : "modify".equals(kind) ? new Modify(key, view) : new FormOperate(key, view);
        source.setListFocusRow(list == null ? null : list.getCurrentSelectedRowInfo());
        if (kind.startsWith("save") && !filled(view)) {
            return null;
        }
        if (view.isList() && view.meta().list("selectRows").contains(key) && selected.isEmpty()) {
            view.showTipNotification("请选择要执行的数据。");
            return null;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selected);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = run(view, kind(view, key), key, list, selected);
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(source, key, result)));
        return result;
    }

    /** Tips for the blank mandatory fields that are not hidden (entry fields with their row): true when none. */
    private static boolean filled(IFormView view) {
        List<String> missing = new ArrayList<>();
        DynamicObject data = view.getModel().getDataEntity();
        for (DynamicProperty p : data.getDynamicObjectType().getProperties()) {
            if (!"entry".equals(p.getKind())) {
                if (mandatory(view, p) && Values.isBlank(data.get(p.getName()))) {
                    missing.add("请填写“" + caption(p) + "”。");
                }
                continue;
            }
            DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
            for (int i = 0; i < rows.size(); i++) {
                for (DynamicProperty f : p.getItemType().getProperties()) {
                    if (mandatory(view, f) && Values.isBlank(rows.get(i).get(f.getName()))) {
                        missing.add("第" + (i + 1) + "行：请填写“" + caption(f) + "”。");
                    }
                }
            }
        }
        missing.forEach(view::showTipNotification);
        return missing.isEmpty();
    }

    private static boolean mandatory(IFormView view, DynamicProperty p) {
        return !view.isHidden(p.getName())
                && view.mustInput.getOrDefault(p.getName(), view.meta().list("mustInput").contains(p.getName()));
    }

    private static String caption(DynamicProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    private static OperationResult run(IFormView view, String kindAndEntry, String key, BillList list,
            ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        String kind = kindAndEntry.split(":")[0];
        switch (kind) {
            case "save": case "saveandnew":
                DynamicObject data = view.getModel().getDataEntity();
                if (data.getDynamicObjectType().getProperty("modifytime") != null) {
                    data.set("modifytime", new java.util.Date());
                }
                if ("param".equals(view.meta().model())) {
                    JSONObject params = Store.get().appParam(view.meta().json.getString("app"));
                    data.getDynamicObjectType().getProperties().stream().filter(p -> !"id".equals(p.getName()))
                            .forEach(p -> params.put(p.getName(), data.get(p.getName())));
                } else {
                    result.getSuccessPkIds().add(Store.get().save(data));
                }
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                view.getModel().setDataChanged(false);
                view.showSuccessNotification("保存成功。");
                break;
            case "delete": case "enable": case "disable":
                if (selected.isEmpty()) {
                    view.showTipNotification("请选择要执行的数据。");
                    result.setSuccess(false);
                    break;
                }
                result = execute(kind, list.getEntityId(), selected.getPrimaryKeyValues());
                view.showOperationResult(result);
                if (!result.getSuccessPkIds().isEmpty()) {
                    view.showSuccessNotification(result.getSuccessPkIds().size() + "条数据操作成功。");
                }
                list.refresh();
                break;
            case "new": case "modify":
                ListSelectedRow row = list.getCurrentSelectedRowInfo();
                if ("modify".equals(kind) && row == null) {
                    view.showTipNotification("请选择要执行的数据。");
                    result.setSuccess(false);
                    break;
                }
                showBill(view, list, key, "new".equals(kind) ? null : row.getPrimaryKeyValue());
                break;
            case "refresh":
                Host.lists(view).forEach(k -> ((BillList) view.getControl(k)).refresh());
                Host.load(view);
                if (Host.lists(view).isEmpty()) {
                    Host.rebind(view);
                }
                break;
            case "newentry": case "deleteentry":
                String entry = kindAndEntry.contains(":") ? kindAndEntry.split(":")[1]
                        : view.meta().type.getProperties().stream().filter(p -> "entry".equals(p.getKind()))
                        .findFirst().orElseThrow().getName();
                if ("newentry".equals(kind)) {
                    view.getModel().createNewEntryRow(entry);
                } else {
                    int[] rows = view.getControl(entry) instanceof AbstractGrid
                            ? ((AbstractGrid) view.getControl(entry)).getSelectRows() : new int[0];
                    rows = rows.length > 0 ? rows : new int[] {view.getModel().getEntryRowCount(entry) - 1};
                    java.util.Arrays.sort(rows);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        if (rows[i] >= 0 && rows[i] < view.getModel().getEntryRowCount(entry)) {
                            view.getModel().deleteEntryRow(entry, rows[i]);
                        }
                    }
                }
                view.updateView(entry);
                break;
            case "close":
                view.close();
                break;
            default:
                break;
        }
        return result;
    }

    /** A list opens a record's form (new when pk is null) after beforeShowBill. */
    private static void showBill(IFormView view, BillList list, String key, Object pk) {
        BillShowParameter param = "base".equals(Meta.get(list.getEntityId()).model())
                ? new BaseShowParameter() : new BillShowParameter();
        param.setFormId(list.getEntityId());
        param.setCloseCallBack(new CloseCallBack(view, key));
        if (pk != null) {
            param.setPkId(pk);
            param.setStatus(OperationStatus.EDIT);
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(list, param);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
            }
        });
        view.showForm(param);
    }

    /** A link cell of an entity's list: billListHyperLinkClick, then the record opens unless cancelled. */
    public static void listLink(IFormView view, BillList list, BillListHyperLinkClickEvent link) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(link.getCurrentRow());
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, link.getFieldName(), rows);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            showBill(view, list, "modify", link.getCurrentRow().getPrimaryKeyValue());
        }
    }

    /** An operation run on stored records by pk, as OperationServiceHelper does. */
    public static OperationResult execute(String key, String entity, Object[] pks) {
        OperationResult result = new OperationResult();
        JSONObject ops = Meta.get(entity).json.getJSONObject("listOperations");
        String kind = ops != null && ops.getString(key) != null ? ops.getString(key) : key;
        ValidateResult errors = new ValidateResult();
        for (Object pk : pks) {
            DynamicObject record = Store.get().load(entity, pk);
            if (record == null) {
                continue;
            }
            String error = null;
            if ("delete".equals(kind)) {
                error = Store.get().isReferenced(entity, pk) ? "已被其他数据引用，不能删除。" : null;
                if (error == null) {
                    Store.get().delete(entity, pk);
                }
            } else if ("enable".equals(kind) || "disable".equals(kind)) {
                String value = "enable".equals(kind) ? "1" : "0";
                error = value.equals(record.getString("enable"))
                        ? ("1".equals(value) ? "数据已是启用状态，不能再启用。" : "数据已是禁用状态，不能再禁用。") : null;
                if (error == null) {
                    record.set("enable", value);
                    Store.get().save(record);
                }
            } else {
                throw new IllegalArgumentException("No operation " + key + " on " + entity);
            }
            if (error == null) {
                result.getSuccessPkIds().add(pk);
            } else {
                String number = record.getDynamicObjectType().getProperty("number") != null
                        ? record.getString("number") : String.valueOf(pk);
                errors.getAllErrorInfo().add(new OperateErrorInfo(number + "： " + error, pk));
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
            result.setSuccess(false);
        }
        return result;
    }
}
