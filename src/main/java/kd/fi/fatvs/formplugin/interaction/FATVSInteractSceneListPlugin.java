/*
 * Handles the interaction-scene list. It checks the PRO_FATVS feature license before the list
 * opens, and its demo item opens fatvs_demoshow as a modal form. Each operation stores
 * fatvs_interactscene in the page cache, and beforeShowBill then applies it as the bill's form id.
 * The "new" operation is replaced by a modal fatvs_sceneselection form instead of opening a blank
 * bill.
 */
package kd.fi.fatvs.formplugin.interaction;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;

public class FATVSInteractSceneListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(FATVSInteractSceneListPlugin.class);

    private static final String PAGE_CACHE_SHOW_FORM_ID = "pageCacheShowFormId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "showdemo" toolbar item so that itemClick receives its clicks.
        this.addItemClickListeners("showdemo");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FatvsLicenseUtil.checkFeatureLicense("PRO_FATVS",e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        String operateKey = ((FormOperate)source).getOperateKey();
        IFormView view = this.getView();

        // This is written before any operation-specific check, so every operation, not only new,
        // makes later bill openings use this form id.
        view.getPageCache().put(PAGE_CACHE_SHOW_FORM_ID,"fatvs_interactscene");

        if(source instanceof New){
            New formOperate = (New) source;
            if("new".equals(operateKey)){
                // Cancels the standard new and passes its close callback on to the modal
                // scene-selection form that opens in its place.
                args.setCancel(true);
                FormShowParameter formShow = new FormShowParameter();
                formShow.setCloseCallBack(formOperate.getCloseCallBack());
                formShow.getOpenStyle().setShowType(ShowType.Modal);
                formShow.setFormId("fatvs_sceneselection");
                view.showForm(formShow);
            }
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Uses the form id stored in beforeDoOperation, when one is stored (a link clicked first keeps the bill's own).
        String formId = this.getView().getPageCache().get(PAGE_CACHE_SHOW_FORM_ID);
        if (formId != null) {
            e.getParameter().setFormId(formId);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        if ("showdemo".equals(operationKey)){
            FormShowParameter formShow = new FormShowParameter();
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            formShow.setFormId("fatvs_demoshow");
            this.getView().showForm(formShow);
        }
    }
}
