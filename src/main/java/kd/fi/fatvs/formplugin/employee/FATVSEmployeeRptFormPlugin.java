/*
 * Sets the report form's title to the digital-employee list caption and registers itself as the
 * hyperlink listener on the report list. A click on a row's link loads that employee's office from
 * fatvs_employee. It then opens the fatvs_employeedetail form in a new main-page tab, with the
 * office and employee ids passed as custom parameters.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表界面插件
 */
public class FATVSEmployeeRptFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置标题
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("数字员工列表",
            "FATVSEmployeeRptFormPlugin_0", "fi-fatvs-formplugin")));
    }

    /**
     * 注册listener
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin adds itself as the hyperlink
        // listener, which is what routes row link clicks to hyperLinkClick.
        super.registerListener(e);
        // The report list control must have the key "reportlistap". Without it, the listener
        // registration fails when the form opens.
        ReportList reportlist = this.getControl("reportlistap");
        reportlist.addHyperClickListener(this);

    }

    /**
     * 表格超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked column is never checked and only the row's id field is read, so every
        // hyperlink in a row opens the same detail view.
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // 弹出数字员工详情界面
        showEmployeeDetail(rowData.getLong("id"));
    }

    /**
     * 弹出数字员工详情界面
     * 
     * @param employeeId
     */
    private void showEmployeeDetail(Long employeeId) {
        // 根据数字员工表ID查询行政组织
        DynamicObject employeeObj =
            BusinessDataServiceHelper.loadSingleFromCache(employeeId, "fatvs_employee", "id,office");

        // 跳转界面时传的参数
        FormShowParameter showParam = new FormShowParameter();
        // office.id reads the id of the referenced office record, which is why the load above
        // selects only id and office.
        showParam.setFormId("fatvs_employeedetail");
        // 行政组织
        showParam.setCustomParam("office", employeeObj.getLong("office.id"));
        // 数字员工
        showParam.setCustomParam("employee", employeeId);
        // MainNewTabPage opens the detail as a new tab of the main page, and the report stays open
        // behind it.
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParam);

    }

}
