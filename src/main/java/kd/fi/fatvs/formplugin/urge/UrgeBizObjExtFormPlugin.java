/*
 * Drives the edit form for a business object extension attribute. When attribtype equals the enum
 * value, the combofield control becomes visible and required. Clicking it opens the
 * fatvs_enumsetting modal with the JSON stored in attribjson_tag; the modal's result is turned
 * back into that JSON and into a comma-joined caption list, which is written to combofield and
 * attribjson. Edits to the number are normalized to lowercase, stripped of spaces and given an
 * ISV-based prefix. After binding, core fields are disabled when urge schemes reference the
 * attribute, and a toolbar button tests the configured plugin against the chosen business app.
 */
package kd.fi.fatvs.formplugin.urge;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.fatvs.business.urge.helper.UrgeSchemeDataHelper;
import kd.fi.fatvs.business.urge.helper.VerifyPluginHelper;
import kd.fi.fatvs.common.constant.AttribTypeEnum;

/**
 * @Description 对象扩展属性表单插件
 */
public class UrgeBizObjExtFormPlugin  extends AbstractFormPlugin{

    /**
     * Action id that links the modal opened in showComboForm to the matching branch in
     * closedCallBack.
     */
    private final static String CALL_BACK_COMBO = "cb_combo";
    private static final String BTN_CHECK = "buttoncheck";
    private static final String BTN_TBMAIN = "tbmain";

    @Override
    public void registerListener(EventObject e) {
        // Registers clicks on combofield so that click() can open the enum editor instead of
        // allowing direct typing.
        this.addClickListeners("combofield");
        this.addItemClickListeners(BTN_CHECK,BTN_TBMAIN);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding because lockField reads sourceobj and number from the loaded record.
        lockField();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        Object attribtype = model.getValue("attribtype");
        // Applies the visibility rule before binding, so the form opens with combofield matching
        // the stored attribute type.
        setCombofield(attribtype);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read; each branch below uses this single new
        // value.
        Object propValue = valueSet[0].getNewValue();
        if("combofield".equals(propName)){
            // Clearing the caption text also clears the stored JSON, so the enum editor reopens
            // with no rows.
            if(Objects.isNull(propValue) || StringUtils.isEmpty(propValue.toString())){
                this.getModel().setValue("attribjson_tag","");
            }
        }
        //修改了属性类型
        else if("attribtype".equals(propName)){
            setCombofield(propValue);
        }else if("number".equals(propName)){
            checkAttribNumValid(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        IDataModel model = this.getModel();
        //编辑枚举设置
        if("combofield".equals(key)){
            // The stored JSON becomes the modal's "value" parameter, and the modal prefills its
            // rows from it.
            Object value = model.getValue("attribjson_tag");
            showComboForm((String) value);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        if(BTN_CHECK.equals(key)){
            checkPluginValid(model);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A null result means the modal closed without its OK path, because the enum form returns
        // data only after validation passes, so nothing is overwritten.
        if(returnData == null){
            return;
        }
        String actionId = e.getActionId();
        //枚举设置
        if(CALL_BACK_COMBO.equals(actionId)){
            //转成json
            String comboJsonStr = converCombo2Json(returnData);
            //通过解析json,获取caption,填写combofield字段
            String comboAttribValue = getCaptionFromComboJson(comboJsonStr);
            // combofield and attribjson receive the same caption string, while attribjson_tag
            // keeps the full JSON needed to reopen the editor.
            this.getModel().setValue("combofield",comboAttribValue);
            //设置属性值
            this.getModel().setValue("attribjson",comboAttribValue);
            //设置json字符串
            this.getModel().setValue("attribjson_tag",comboJsonStr);

        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	super.beforeClosed(e);
    	// Clears the model's changed flag before the form closes.
    	getModel().setDataChanged(false);
    }

    /**
     * 锁定字段
     */
    private void lockField(){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject entityDyo = (DynamicObject)model.getValue("sourceobj");
        if (entityDyo != null){
            String entityNumber = entityDyo.getString("number");
            String number = (String) model.getValue("number");
            // Returns the numbers of schemes that use this property of the source entity; a
            // non-empty result locks the identifying fields.
            Set<String> numbers = UrgeSchemeDataHelper.getSchemeNum4UsedExtProp(entityNumber,number);
            if (CollectionUtils.isNotEmpty(numbers)){
                view.setEnable(Boolean.FALSE,"name");
                view.setEnable(Boolean.FALSE,"number");
                view.setEnable(Boolean.FALSE,"attribtype");
                view.setEnable(Boolean.FALSE,"attribsource");
                view.setEnable(Boolean.FALSE,"sourceobj");
                String msgTemplate = ResManager.loadKDString("该扩展属性已%1$s个被催办方案引用，部分字段不允许修改。方案编码【%2$s】","UrgeBizObjExtFormPlugin_2", "fi-fatvs-formplugin",new Object[0]);
                StringBuilder sb = new StringBuilder();
                // At most 10 numbers are listed. With 12 numbers, the first 10 are each followed
                // by a comma and "..." is appended; with 3 numbers, the loop finishes and the
                // trailing comma is cut below.
                int i = 1;
                for (String num : numbers){
                    sb.append(num).append(',');
                    if (i >= 10){
                        break;
                    }
                    i++;
                }
                String msg;
                if (numbers.size() > 10){
                    msg = sb.append("...").toString();
                } else {
                    // The set is non-empty here, so the builder ends with a comma, and this
                    // substring drops it.
                    msg = sb.substring(0,sb.length() - 1);
                }
                // %1$s receives the total count, not the number listed, so 12 numbers show as 12
                // even though only 10 appear.
                view.showTipNotification(String.format(msgTemplate,numbers.size(),msg));
            }
        }
    }

    /**
     * 校验插件是否有效
     */
    private void checkPluginValid(IDataModel model){
        Object appObj = model.getValue("bizapp");
        if (Objects.isNull(appObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("业务应用不能为空。","UrgeBizObjExtFormPlugin_0","fi-fatvs-formplugin",new Object[0]));
            return;
        }
        DynamicObject appDyo = (DynamicObject) appObj;
        Object pluginObj = model.getValue("plugin");
        // The blank check runs on the raw value, so the cast to String only happens once a value
        // is present.
        if (StringUtils.isBlank(pluginObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("插件不能为空。","UrgeBizObjExtFormPlugin_1","fi-fatvs-formplugin",new Object[0]));
            return;
        }
        String pluginPath = (String) pluginObj;
        // The path is trimmed before the check, and the app's number is passed with it; the
        // helper's boolean result selects which notification is shown.
        boolean pluginValid = VerifyPluginHelper.isPluginValid(pluginPath.trim(), 1, appDyo.getString("number"));
        if (pluginValid) {
            this.getView().showSuccessNotification(ResManager.loadKDString("插件运行成功。","AttribSourcePluginFormPlugin_0","fi-fatvs-formplugin",new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("插件运行失败，请检查。","AttribSourcePluginFormPlugin_1","fi-fatvs-formplugin",new Object[0]));
        }
    }

    private void checkAttribNumValid(PropertyChangedArgs e){
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        // An empty number is left as is, so clearing the field does not produce a bare prefix.
        if(Objects.isNull(propValue) || StringUtils.isEmpty(propValue.toString())){
            return;
        }
        String newNumber = (String)propValue;
        String amendedNumber = amendNumber(newNumber);
        // setValue is called only when normalization changed something, so an already normalized
        // number causes no second write.
        if (!newNumber.equals(amendedNumber)){
            this.getModel().setValue("number",amendedNumber);
        }
    }

    /**
     * 修正编码
     * 规则:编码全部转小写,且不能有空格
     * 根据ISV修正开头
     * @param original 原始编码
     * @return 修正后的编码
     */
    private String amendNumber(String original) {
        // Example: " My Attr " becomes "myattr", then "fatvs_myattr"; for an ISV named "abc" it
        // becomes "abc_fatvs_myattr".
        String result = original.replace(" ", "").toLowerCase(Locale.ENGLISH);
        final String isvName = ISVService.getISVInfo().getName();
        String isvPrefix = "fatvs_";
        // Only the ISV name compared here, ignoring case, keeps the short prefix; any other ISV
        // adds its own name in front.
        if (!"kingdee".equalsIgnoreCase(isvName)){
            isvPrefix = isvName + "_fatvs_";
        }
        // The check uses the lowercased prefix, but the text prepended keeps the ISV name's
        // original case.
        if (!result.startsWith(isvPrefix.toLowerCase(Locale.ENGLISH))){
            result = isvPrefix + result;
        }
        return result;
    }

    private void setCombofield(Object propValue){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //如修改了属性类型,并且是枚举
        if(!Objects.isNull(propValue) && AttribTypeEnum.ENUM.getValue().equals(propValue)){
            Object value = model.getValue("attribjson_tag");
            // Rebuilds the caption text from the stored JSON, so the visible list matches
            // attribjson_tag whenever the type switches to enum.
            this.getModel().setValue("combofield",getCaptionFromComboJson(value));
            //combofield设置为必填、可见
            setControlMust("combofield",true);
            view.setVisible(Boolean.TRUE,"combofield");
            view.updateView("combofield");
        }else{
            //combofield设置为非必填、不可见
            setControlMust("combofield",false);
            // For non-enum types, combofield is hidden and made optional so it cannot block
            // saving; its value and the stored JSON are left unchanged.
            view.setVisible(Boolean.FALSE,"combofield");
        }
    }

    private void setControlMust(String controlKey,boolean must){
        // The control under this key must be a FieldEdit, or the cast throws.
        FieldEdit fieldEdit= (FieldEdit) this.getView().getControl(controlKey);
        fieldEdit.setMustInput(must);
    }


    private void showComboForm(String comboJsonStr){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fatvs_enumsetting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null JSON string is passed as is, and the modal then starts with no rows.
        showParameter.setCustomParam("value",comboJsonStr);
        CloseCallBack closeCallBack = new CloseCallBack(this,CALL_BACK_COMBO);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    public String converCombo2Json(Object returnData){
        // Expects a map whose "value" key holds a list of Caption/Value maps, as built by the enum
        // form's returnData; a missing map or missing list yields null.
        Map<String,Object> ret = (Map<String, Object>) returnData;
        if(ret == null){
            return null;
        }
        Object valueJson = ret.get("value");
        if(valueJson == null){
            return null;
        }
        List<Map<String,Object>> items = (List<Map<String,Object>>) valueJson;
        Map<String,Object> reMap = new HashMap<>(1);
        reMap.put("items",items);
        return JSONObject.toJSONString(reMap);
    }

    public String getCaptionFromComboJson(Object fieldPropJSON){
        if(fieldPropJSON == null || StringUtils.isEmpty(fieldPropJSON.toString())){
            return null;
        }
        List<Map<String,Object>> maps = coverJson2List((String) fieldPropJSON);
        if(maps == null){
            return null;
        }

        // Every item must have a Caption, or toString throws. Example: items A/1 and B/2 give
        // "A,B".
        String caption = maps.stream().map(item -> item.get("Caption").toString()).collect(Collectors.joining(","));
        // The joined text is cut to at most 255 characters, so a long enum list shows a truncated
        // caption.
        return StringUtils.substring(caption,0,255);
    }

    private List<Map<String,Object>> coverJson2List(String jsonStr){
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(jsonStr);
        if(jsonObject == null){
            return null;
        }
        Object value = jsonObject.get("items");
        List<Map<String,Object>> items = null;
        if(value != null){
            try{
                // The "items" value is re-serialized and cast to a list; any failure surfaces as a
                // KDException carrying the parser's message.
                items = (List<Map<String,Object>>) JSONUtils.cast(value.toString(),List.class);
            }catch (Exception e){
                throw new KDException(new ErrorCode("IOException",e.getMessage()));
            }
        }
        // Returns null when "items" is absent, and the caller then treats the caption as null.
        return items;
    }
}
