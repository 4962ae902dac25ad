/*
 * Drives the virtual position list. It filters the list by the office chosen in
 * OfficeCardListPlugin and by saved fast-search filters, opens the position form for adding or
 * editing, and deletes selected positions after confirmation. Filters are carried between events
 * through the page cache: click and the office grid write to it, and setFilter reads it on every
 * list refresh. A delete goes from afterDoOperation to a Yes/No confirm, then through
 * confirmCallBack to invokeDeleteOp. invokeDeleteOp first drops positions that still have
 * employees and reports them in a separate result form. Modal forms opened here report back
 * through closedCallBack, which refreshes the list only after a successful save.
 */
package kd.fi.fatvs.formplugin.bd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.common.utils.SerializationUtil;

/**
 * 描述：虚拟职位列表插件
 *
 */
public class PositionCardListPlugin extends AbstractListPlugin implements SearchClickListener, SetFilterListener,
        HyperLinkClickListener {
    private static final String FILTERCONTAINERAP = "filtercontainerap";
    private static final String CACHE_FASTQFILTERS = "fastQFilters";
    private static final String OP_ADDNEW = "addnew";
    private static final String OP_DELETE = "delete";

    /**
     * Bill list bound in initialize; later handlers use it to read selections and refresh.
     */
    private BillList billList;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
        // Ties the filter container's fields to the position entity.
        fc.setBillFormId("fatvs_position");
        fc.addSearchClickListener(this);
        billList = this.getControl("billlistap1");
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);
    }

    @Override
    public void click(SearchClickEvent e) {
        super.click(e);
        List<QFilter> fastQFilters = e.getFastQFilters();
        IPageCache pageCache = this.getPageCache();
        if (!CollectionUtils.isEmpty(fastQFilters)) {
            // Serialized to JSON because the page cache stores strings; an empty search removes
            // the entry, so setFilter adds no stale fast filters.
            pageCache.put(CACHE_FASTQFILTERS, SerializationUtil.toQFilterListJson(fastQFilters));
        } else {
            pageCache.remove(CACHE_FASTQFILTERS);
        }
        // The refresh calls setFilter, which applies what was just cached.
        billList.refresh();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String officeId = this.getPageCache().get(OfficeCardListPlugin.CACHE_FATVS_OFFICE_ID);
        // With no office id cached (no office row clicked yet), the list is not limited by office.
        if (StringUtils.isNotEmpty(officeId)) {
            qFilters.add(new QFilter("office", "=", Long.parseLong(officeId)));
        }

        String fastQFiltersJson = this.getPageCache().get(CACHE_FASTQFILTERS);
        if (StringUtils.isNotEmpty(fastQFiltersJson)) {
            List<QFilter> fastQFilters = SerializationUtil.fromQFilterListJson(fastQFiltersJson);
            if (!CollectionUtils.isEmpty(fastQFilters)) {
                // Fast filters are appended to the list's existing filters, so they combine with
                // the office filter.
                qFilters.addAll(fastQFilters);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case OP_ADDNEW:
                // The new position form is opened here rather than through the default add page,
                // so it can receive the current office id.
                this.showPositionForm();
                break;
            case OP_DELETE:
                ListSelectedRowCollection selectedRows = this.billList.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","PositionCardListPlugin_1","fi-fatvs-formplugin",new Object[0]));
                    return;
                }
                // Nothing is deleted yet; the confirm box carries OP_DELETE as callback id, and
                // confirmCallBack starts the delete on Yes. For example, 3 selected rows give a
                // prompt naming 3 records.
                String msg = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                        "PositionCardListPlugin_2", "fi-fatvs-formplugin",new Object[0]), selectedRows.size());
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo,new ConfirmCallBackListener(OP_DELETE, this));
                break;
            default:
                break;
        }
    }

    private void showPositionForm() {
        BaseShowParameter showParam = new BaseShowParameter();
        showParam.setFormId("fatvs_position");
        // Passes the office id from the page cache, null if no office row was clicked, as a custom
        // parameter of the new form.
        showParam.setCustomParam(OfficeCardListPlugin.CACHE_FATVS_OFFICE_ID, this.getPageCache().get(OfficeCardListPlugin.CACHE_FATVS_OFFICE_ID));
        showParam.setStatus(OperationStatus.ADDNEW);
        // closedCallBack matches on addNewClose to refresh the list after a save.
        showParam.setCloseCallBack(new CloseCallBack(this, "addNewClose"));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    private void invokeDeleteOp() {
        // Primary keys of every selected row; queryPIdIsDistribution changes this list in place.
        List<Object> ids = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 总数
        int total = ids.size();
        //判断职位是否有数字员工在岗，若有，显示需要修改的员工信息
        List<String> strings = this.queryPIdIsDistribution(ids);
        //删除成功个数
        int success = 0;
        // ids now holds only positions with no employee, so only those are deleted. success counts
        // the ones the operation deleted, also when it refused others.
        OperationResult opResult = OperationServiceHelper.executeOperate(OP_DELETE, "fatvs_position", ids.toArray(), null);
        // Worked example: 5 selected, 2 of them with employees, leaves 3 ids; if all 3 delete,
        // success is 3 and the result form reads 5 total, 3 succeeded, 2 failed.
        success = opResult.getSuccessPkIds().size();
        // Any position with an employee sends the user to the result form even when the rest all
        // deleted; otherwise a plain success notice or the operation's own result is shown.
        if (!CollectionUtils.isEmpty(strings)) {
            // 显示执行结果
            showPrintResult(strings, total, success);
        } else if (opResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "FATVSWarnUserGroupListPlugin_8", "fi-fatvs-formplugin", new Object[0]));
        } else {
            this.getView().showOperationResult(opResult);
        }
        // Selection is cleared only when something was deleted, so a fully failed delete keeps the
        // rows selected.
        if (!opResult.getSuccessPkIds().isEmpty()) {
			billList.clearSelection();
		}
        billList.refresh();
    }

    /**
     * 判断职位是否有员工已经分配
     *
     * @return 需要提示信息
     */
    private List<String> queryPIdIsDistribution(List<Object> ids) {
        // The class name plus the method name forms the keys for the two dataset queries.
        String key = PositionCardListPlugin.class + ".queryPIdIsDistribution()";
        QFilter qFilter = new QFilter("position", "in", ids);
        QFilter idFilter = new QFilter("id", "in", ids);
        DataSet dataSet_e = QueryServiceHelper.queryDataSet(key + "_1", "fatvs_employee", "id eid, name ename, position", qFilter.toArray(), null);
        DataSet dataSet_p = QueryServiceHelper.queryDataSet(key + "_2", "fatvs_position", "id pid, name pname", idFilter.toArray(), null);
        // The left join on the employee's position gives one row per employee, with the position
        // id and name beside it.
        DataSet finish = dataSet_e.leftJoin(dataSet_p).on("position", "pid")
                .select(dataSet_e.getRowMeta().getFieldNames(), dataSet_p.getRowMeta().getFieldNames()).finish();
        // The first loop runs over a copy, so finish is still there for the second loop that
        // builds the messages.
        DataSet copy = finish.copy();
        for (Row row : copy) {
            // Removes the position id from the caller's list; a position with several employees is
            // removed on its first match, and later removes find nothing.
            ids.remove(row.get("pid"));//过滤出有数字员工分配的id
        }
        List<String> result = new ArrayList<>(8);
        // One message per assigned employee, so a position with two employees yields two messages.
        for (Row row : finish) {
            result.add(String.format(ResManager.loadKDString("%1$s：数字员工%2$s已经入职到虚拟职位%3$s，不能被删除。",
                    "PositionCardListPlugin_3", "fi-fatvs-formplugin", new Object[0]), row.getString("pname"), row.getString("ename"), row.getString("pname")));
        }
        return result;
    }

    private void showPrintResult(List<String> errorMsg, int total, int success) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fatvs_resultshow");
        // The failed count is total minus success, so it covers both the positions held back for
        // employees and any the operation refused.
        param.setCustomParam("describe", String.format(ResManager.loadKDString("共%1$s条单据，删除成功%2$s条，失败%3$s条",
                "PositionCardListPlugin_4", "fi-fatvs-formplugin", new Object[0]), total, success, total - success));
        // The keys describe and errorMsg are the ones PositionDeleteResultPlugin reads when its
        // form opens.
        param.setCustomParam("errorMsg", errorMsg);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A form closed without return data leaves the list as it is.
        if (e.getReturnData() == null) {
			return;
		}
        String actionId = e.getActionId();
        if ("addNewClose".equals(actionId) || "editClose".equals(actionId)) {
            Map<String, Object> returnMap = (Map<String, Object>) e.getReturnData();
            // Both the add and edit forms return a map with isSaveSuccess; only a true value
            // refreshes the list.
            boolean isSaveSucess = (Boolean) returnMap.get("isSaveSuccess");
            if (isSaveSucess) {
                billList.refresh();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the delete confirm goes on; No or any other callback id does nothing here.
        if (OP_DELETE.equals(e.getCallBackId()) && 
        		 (MessageBoxResult.Yes == e.getResult()))
        		 {
            invokeDeleteOp();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) evt;
        String fieldName = e.getFieldName();
        // Only the name column opens the position form; other hyperlinks are ignored.
        if ("name".equals(fieldName)) {
            BaseShowParameter showParam = new BaseShowParameter();
            showParam.setFormId("fatvs_position");
            showParam.setPkId(e.getCurrentRow().getPrimaryKeyValue());
            showParam.setStatus(OperationStatus.EDIT);
            showParam.setCloseCallBack(new CloseCallBack(this, "editClose"));
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            // The form opens in edit mode when the user has modify permission and in view mode
            // otherwise, so users without it can still open the record.
            if (!this.checkModifyPermission()) {
                showParam.setStatus(OperationStatus.VIEW);
            }
            getView().showForm(showParam);
        }
    }

    /**
     * 查看修改权限
     */
    private boolean checkModifyPermission() {
        // Checks the current user against the permission item on the position list; on failure it
        // shows a tip and returns false, which hyperLinkClick uses to switch to view mode.
        boolean checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "fatvs", "fatvs_position_list",
                "4715a0df000000ac");
        if (!checkPerm) {
			this.getView().showTipNotification(ResManager.loadKDString("无“虚拟职位”的“修改”权限，请联系管理员。",
                    "PositionCardListPlugin_5","fi-fatvs-formplugin",new Object[0]));
		}
        return checkPerm;
    }
}
