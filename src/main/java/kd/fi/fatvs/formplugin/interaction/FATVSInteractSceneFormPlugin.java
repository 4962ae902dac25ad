/*
 * Drives the interaction-scene bill form, whose layout, required fields and parameter grid depend
 * on the scene code: "4" gets the smart-screen layout, "3" the all-in-one layout, and any other
 * value the PC layout. New bills take the scene from the "scene" custom parameter in
 * afterCreateNewData, and loaded bills take it from the stored field in afterLoadData. Both paths
 * set up the layout, then either rebuild or re-lock the parameter grid, then clear the dirty flag.
 * Edits to tracked fields set a page-cache flag that afterDoOperation reads before it requests
 * media generation for the chosen employee. The employee picker is filtered per scene, and the
 * preview item opens either the smart-screen address or the employee's media.
 */
package kd.fi.fatvs.formplugin.interaction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveMediaTaskIdTask;
import kd.fi.fatvs.business.employee.helper.EmployeeHelper;
import kd.fi.fatvs.common.constant.InteractSceneConstant;
import kd.fi.fatvs.common.enums.InteractSceneParamEnum;
import kd.fi.fatvs.common.enums.InteractSmartParamEnum;
import kd.fi.fatvs.common.enums.InteractTypeEnum;

/**
 * Interactive scene form plugin
 */
public class FATVSInteractSceneFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Page-cache key that holds "true" once the employee, interaction type, a parameter value or
     * the self-introduction changes; afterDoOperation reads it and resets it to an empty string.
     */
    private static final String PAGE_CACHE_IS_UPDATE = "pageCacheIsUpdate";

    /**
     * Scene code read from the "scene" custom parameter in initialize; it is null when the form
     * opens without that parameter, so later checks also read the model's scene field.
     */
    private String scene;

    @Override
    public void initialize() {
        super.initialize();
        // Registers toolbar clicks so itemClick sees the preview item, and hooks this plugin in as
        // the employee field's F7 filter.
        this.addItemClickListeners("tbmain");
        BasedataEdit employee = this.getControl("employee");
        employee.addBeforeF7SelectListener(this);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        scene = (String)formShowParameter.getCustomParam("scene");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit edit = (BasedataEdit)event.getSource();
        String key = edit.getKey();
        // Filters added to this list's QFilters restrict the rows offered in the employee F7 list.
        ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        // Scenes "3" and "4" may only pick employees with entrystatus "1" and imagetype "2"; scene
        // "1" excludes employees already used by scene-"1" records of the same interaction sort,
        // or of any sort when none is chosen; other scenes add no filter.
        if ("employee".equals(key)){
            Object scene = this.getModel().getValue("scene");
            if("4".equals(scene) || "3".equals(scene)){
                QFilter qFilter = new QFilter("entrystatus", "=", "1");
                qFilter.and("imagetype","=","2");
                qFilters.add(qFilter);
            } else if ("1".equals(scene)) {
                QFilter qFilter = new QFilter("scene", "=", scene);
                Object interactsort = this.getModel().getValue("interactsort");
                if(!Objects.isNull(interactsort)){
                    qFilter.and("interactsort","=",interactsort);
                }
                DynamicObjectCollection employeeList = QueryServiceHelper.query("fatvs_interactscene", "employee", qFilter.toArray());
                // With no matching records there is nothing to exclude, so the early return leaves
                // the list without an extra filter.
                if(Objects.isNull(employeeList) || employeeList.isEmpty()){
                    return;
                }
                Set<Object> employeeIds = new HashSet<>(8);
                for (DynamicObject dy : employeeList) {
                    employeeIds.add(dy.getLong("employee"));
                }
                // The ids are collected as longs in a set, so an employee used by several scenes
                // appears only once in the "not in" list.
                qFilters.add(new QFilter("id", "not in", employeeIds));
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Makes sure row 0 of the picture grid exists before the pictype default is written to it.
        int picentry = this.getModel().getEntryRowCount("picentry");
        if (picentry < 1){
            this.getModel().createNewEntryRow("picentry");
        }
        this.getModel().setValue("pictype","0",0);
        // Copies the launch scene into the model, so later checks, including afterLoadData when
        // the bill is reopened, can read it from the field.
        this.getModel().setValue("scene",scene);
        // Scenes "3" and "4" share SMART_PARAM_LIST and differ only in the layout that is applied.
        if ("4".equals(scene)){
            setSmartView();
            initParamentryentity(InteractSceneConstant.SMART_PARAM_LIST);
        } else if ("3".equals(scene)) {
            setAIOView();
            initParamentryentity(InteractSceneConstant.SMART_PARAM_LIST);
        }  else {
            setPCView();
            initParamentryentity(InteractSceneConstant.PARAM_LIST);
        }
        // Marks the defaults written above as unchanged data, so the new bill does not count as
        // edited by the user.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("paramentryentity");
        Object scene = this.getModel().getValue("scene");
        List<String> param;
        if ("4".equals(scene)){
            // Only the smart scene recomputes the title and describe required flags on load;
            // afterDoOperation does this for every scene after each operation.
            checkMustInput();
            setSmartView();
            param = InteractSceneConstant.SMART_PARAM_LIST;
        }else if ("3".equals(scene)){
            setAIOView();
            param = InteractSceneConstant.SMART_PARAM_LIST;
        } else {
            setPCView();
            Object employee = this.getModel().getValue("employee");
            // Rebuilds the interaction-type choices for the loaded employee and shows that
            // employee's self-introduction media address, or an empty string when no employee is
            // set.
            employeeChange(employee);
            // Load the employee's self-introduction media address
            this.getModel().setValue("audioaddress",getAudioOrVideoAddress(employee));
            param = InteractSceneConstant.PARAM_LIST;
        }
        // A grid with fewer than 7 rows is rebuilt from the defaults, which drops its values; a
        // complete grid keeps its values and only has its read-only rows locked again.
        if(CollectionUtils.isEmpty(entryEntity) || entryEntity.size() < 7){
            initParamentryentity(param);
        }else {
            setParamEnable(param);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is used.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        switch (name){
            case "employee":
                employeeChange(changeData.getNewValue());
                // The flag lets afterDoOperation request media for the newly chosen employee, even
                // in the smart scene.
                this.getPageCache().put(PAGE_CACHE_IS_UPDATE,"true");
                break;
            case "describe":
            case "describe_tag":
                // describe and describe_tag mirror each other on the same row; the edited value is
                // copied to the other field cut to at most 255 characters, so a 300-character text
                // copies its first 255.
                String otherName = name.equals("describe_tag") ? "describe" : "describe_tag";
                int rowIndex = changeData.getRowIndex();
                // Init mode stops the copy from raising propertyChanged, so the two fields do not
                // keep triggering each other; the row is then refreshed explicitly so the client
                // shows the copy.
                model.beginInit();
                String value = (String)model.getValue(name, rowIndex);
                model.setValue(otherName,value.substring(0, Math.min(value.length(), 255)), rowIndex);
                model.endInit();
                this.getView().updateView(otherName,rowIndex);
                break;
            case "interactsort":
                changeInteractsort(changeData.getNewValue());
                break;
            case "interacttype":
            case "paramvalue":
            case "selfintroduction":
                // These edits only flag that media must be requested again after the next
                // operation.
                this.getPageCache().put(PAGE_CACHE_IS_UPDATE,"true");
                break;
            case "number":
                // Both the launch parameter and the stored field are checked, because the field is
                // the only source when the form opens without a scene parameter.
                if ("4".equals(scene) || "4".equals(model.getValue("scene"))){
                    String number = (String) changeData.getNewValue();
                    // For number "S01", the access address becomes the domain context URL followed
                    // by "?formId=fatvs_smartscreen&scenenum=S01".
                    this.getModel().setValue("accaddress", UrlService.getDomainContextUrl()+String.format("?formId=%s&scenenum=%s","fatvs_smartscreen", number));
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Saving a smart-screen scene ("4") needs confignumber, pagetype and pagename on the first
        // page-switch row; an empty grid or any blank value cancels the save with the same tip,
        // while other scenes and operations pass through.
        if("save".equals(operateKey)){
            DynamicObjectCollection entity = this.getModel().getEntryEntity("pageentry");
            if("4".equals(this.getModel().getValue("scene"))){
                if(!CollectionUtils.isEmpty(entity)){
                    DynamicObject dynamicObject = entity.get(0);
                    String confignumber = dynamicObject.getString("confignumber");
                    String pagetype = dynamicObject.getString("pagetype");
                    String pagename = dynamicObject.getString("pagename");
                    if(StringUtils.isEmpty(confignumber)||StringUtils.isEmpty(pagetype)||StringUtils.isEmpty(pagename)){
                        this.getView().showTipNotification(ResManager.loadKDString("页面切换配置不能为空。", "FATVSInteractSceneFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("页面切换配置不能为空。", "FATVSInteractSceneFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
                    args.setCancel(true);
                }


            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)  {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation, so title and describe become required as soon as the content
        // grid has any row.
        checkMustInput();
        IPageCache pageCache = this.getPageCache();
        String isUpdate = pageCache.get(PAGE_CACHE_IS_UPDATE);
        IDataModel model = this.getModel();
        Object scene = model.getValue("scene");
        // Non-smart scenes request media after every operation, while the smart scene only does so
        // when a tracked field changed; afterwards the audio address is cleared and the flag is
        // reset to empty.
        if (!"4".equals(scene) || "true".equals(isUpdate)){
            setAudioOrVideo();
            model.setValue("audioaddress","");
            pageCache.put(PAGE_CACHE_IS_UPDATE,"");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if("preview".equals(key)){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object status = formShowParameter.getStatus();
            // A bill still in add-new status has no saved record to preview.
            if (OperationStatus.ADDNEW.equals(status)){
                view.showTipNotification(ResManager.loadKDString("请先保存交互场景。", "FATVSInteractSceneFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
                return;
            }
            Object scene = model.getValue("scene");
            Object employee_id = model.getValue("employee_id");
            // A scene and an employee id other than 0 are both required before previewing.
            if(Objects.isNull(scene) || Objects.isNull(employee_id) || 0L == (Long)employee_id){
                view.showTipNotification(ResManager.loadKDString("数字员工不能为空。", "FATVSInteractSceneFormPlugin_3", "fi-fatvs-formplugin", new Object[0]));
                return;
            }
            // The smart scene opens its stored access address; other scenes pass the employee id
            // to EmployeeHelper together with a localized tip message.
            if ("4".equals(scene)){
                Object accaddress = model.getValue("accaddress");
                if (Objects.isNull(accaddress)){
                    view.showTipNotification(ResManager.loadKDString("请先保存交互场景。", "FATVSInteractSceneFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }
                view.openUrl((String)accaddress);
            }else {
                EmployeeHelper.showAfterEntry(view, employee_id, ResManager.loadKDString("自我介绍语音或自我介绍视频生成中，请稍后重试。", "FATVSInteractSceneFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
            }
        }
    }


    private void setAudioOrVideo() {
        IDataModel model = this.getModel();
        // A missing employee becomes id 0, and a missing interaction type or self-introduction
        // becomes an empty string; interactsort is passed as stored.
        FATVSRequestSaveMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId
                (Objects.isNull(model.getValue("employee")) ? 0L : ((DynamicObject) model.getValue("employee")).getLong("id")
                        , Objects.isNull(model.getValue("interacttype")) ? "" : (String)model.getValue("interacttype")
                        , Objects.isNull(model.getValue("selfintroduction")) ? "" : (String)model.getValue("selfintroduction")
                        , (String)model.getValue("interactsort"));
    }

    private String getAudioOrVideoAddress(Object employee){
        String address = "";
        if(Objects.isNull(employee)){
            return address;
        }
        DynamicObject emp = (DynamicObject) employee;
        // Looks up the self-introduction media URL by employee id through FATVSIFlyTekHelper.
        address = FATVSIFlyTekHelper.getSelfMediaUrlByEmployeeId(emp.getLong("id"));
        return address;
    }
    /**
     * <h2>设置title和describe是否必填</h2>
     *
     */
    private void checkMustInput(){
        // Title and describe are required exactly when the content grid has at least one row.
        int contententry = this.getModel().getEntryRowCount("contententry");
        TextEdit title = this.getControl("title");
        TextEdit describe = this.getControl("describe");
        if(contententry > 0){
            title.setMustInput(true);
            describe.setMustInput(true);
        }else {
            title.setMustInput(false);
            describe.setMustInput(false);
        }
    }

    /**
     * <h2>设置控件是否必填</h2>
     *
     * @param controlKey 控件key
     * @param must 是否必填
     */
    private void setControlMust(String controlKey, boolean must) {
        FieldEdit fieldEdit = this.getView().getControl(controlKey);
        fieldEdit.setMustInput(must);
    }

    private void employeeChange(Object newValue) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The smart scene has no interaction-type handling, so employee changes are ignored there.
        if("4".equals(model.getValue("scene"))){
            return;
        }
        if(Objects.isNull(newValue)){
            // Without an employee, interaction type is disabled and cleared; with one, it is
            // enabled and its choices are rebuilt from the full employee record loaded from cache.
            view.setEnable(Boolean.FALSE, "interacttype");
            model.setValue("interacttype", null);
        }else {
            view.setEnable(Boolean.TRUE, "interacttype");
            DynamicObject employee = (DynamicObject) newValue;
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(employee.getPkValue(), employee.getDataEntityType().getName());
            setInteractType(dynamicObject);
        }
    }

    private void setInteractType(DynamicObject dynamicObject){
        String imagetype = dynamicObject.getString("imagetype");
        Object voice = dynamicObject.get("voice");
        ComboEdit defaultCombo = this.getView().getControl("interacttype");
        List<ComboItem> comboItems = new ArrayList<>(3);
        for (int i = 1; i <= 3; i++) {
            // Item i is kept unless the employee's imagetype is "1" and either i is 1, or i is 2
            // with no voice set. For example, imagetype "1" without a voice offers only 3,
            // imagetype "1" with a voice offers 2 and 3, and any other imagetype offers 1, 2 and
            // 3.
            if(!"1".equals(imagetype) || (i != 1 && (i != 2 || !Objects.isNull(voice)))){
                ComboItem comboItem =new ComboItem();
                comboItem.setValue(i+"");
                LocaleString localeString = new LocaleString();
                // Captions come from InteractTypeEnum; requireNonNull throws if one of the values
                // 1 to 3 has no enum entry.
                localeString.setLocaleValue(Objects.requireNonNull(InteractTypeEnum.getInteractValue(i + "")).getName());
                comboItem.setCaption(localeString);
                comboItems.add(comboItem);
            }
        }
        defaultCombo.setComboItems(comboItems);
    }

    private void setSmartView(){
        // Smart-screen layout: fixes the display scheme, hides image type and the PC and
        // all-in-one panels, and makes the robot credentials, access address, page-switch fields
        // and timeout required.
        this.getModel().setValue("showscheme", "smartscreenbasic");
        this.getView().setVisible(Boolean.FALSE,"imagetype");
        this.getView().setVisible(Boolean.FALSE,"pcinteractionflex", "aiointeractionflex");
        setControlMust("robotid", true);
        setControlMust("appid", true);
        setControlMust("secretkey", true);
        setControlMust("accaddress", true);
        setControlMust("confignumber", true);
        setControlMust("pagetype", true);
        setControlMust("pagename", true);
        setControlMust("outoftime", true);
    }

    private void setPCView(){
        // PC layout hides the display scheme, the access address and the smart and all-in-one
        // panels, makes the interaction fields required, then applies the sort-dependent
        // requirement for the current sort.
        this.getView().setVisible(Boolean.FALSE, "showscheme");
        this.getView().setVisible(Boolean.FALSE, "accaddress");
        this.getView().setVisible(Boolean.FALSE, "smartflx", "aiointeractionflex");
        setControlMust("interacttype", true);
        setControlMust("autointeract", true);
        setControlMust("interactsort", true);
        changeInteractsort(this.getModel().getValue("interactsort"));
    }
    private void setAIOView(){
        // All-in-one layout hides the display scheme, access address, image type, the preview item
        // and the other panels, and adds only deviceid as required.
        this.getView().setVisible(Boolean.FALSE, "showscheme","accaddress","imagetype","preview");
        this.getView().setVisible(Boolean.FALSE, "smartflx", "pcinteractionflex","advconap5");
        setControlMust("deviceid", true);
    }
    private void changeInteractsort(Object newValue){
        // A blank sort or "0" requires selfintroduction; any other sort requires personalprofile.
        boolean self = StringUtils.isEmpty((String)newValue) || "0".equalsIgnoreCase((String)newValue);
        setControlMust("selfintroduction", self);
        setControlMust("personalprofile", !self);
    }

    private void initParamentryentity(List<String> paramList){
        // Replaces any existing rows with one row per parameter name in list order, so each row
        // index matches its list index for the locks below.
        this.getModel().deleteEntryData("paramentryentity");
        this.getModel().batchCreateNewEntryRow("paramentryentity", paramList.size());
        Object scene = this.getModel().getValue("scene");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("paramentryentity");
        int index = 0;
        for (String param: paramList) {
            int paramvalue;
            String description;
            // Scenes "3" and "4" take the value and description from InteractSmartParamEnum, and
            // other scenes from InteractSceneParamEnum; both are looked up by parameter name.
            if("4".equals(scene) || "3".equals(scene)){
                InteractSmartParamEnum enumByName = InteractSmartParamEnum.getInteractSmartParamEnumByName(param);
                paramvalue = enumByName.getParamValue();
                description = enumByName.getDescription();
            } else {
                InteractSceneParamEnum enumByName = InteractSceneParamEnum.getInteractSceneParamEnumByName(param);
                paramvalue = enumByName.getParamValue();
                description = enumByName.getDescription();
            }
            // Rows 0 to 3 are always read-only, and row 6 is too except in the smart scene; for
            // example, scene "3" locks rows 0, 1, 2, 3 and 6, while scene "4" locks rows 0 to 3.
            if (index <= 3 || (!"4".equals(scene) && index == 6)){
                this.getView().setEnable(Boolean.FALSE, index,"paramvalue");
            }
            DynamicObject dynamicObject = entryEntity.get(index);
            dynamicObject.set("paramname",param);
            dynamicObject.set("paramvalue",paramvalue);
            dynamicObject.set("description",description);
            index++;
        }
        this.getView().updateView("paramentryentity");
    }

    private void setParamEnable(List<String> paramList){
        Object scene = this.getModel().getValue("scene");
        for (int index = 0; index < paramList.size(); index++) {
            // Applies the same row locks as initParamentryentity without touching stored values;
            // the loop runs over the list size, not the grid size.
            if (index <= 3 || (!"4".equals(scene) && index == 6)){
                this.getView().setEnable(Boolean.FALSE, index,"paramvalue");
            }
        }
        this.getView().updateView("paramentryentity");
    }
}
