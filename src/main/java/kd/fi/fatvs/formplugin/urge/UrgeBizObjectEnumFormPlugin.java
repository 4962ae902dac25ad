/*
 * Edits the caption/value pairs of an enum extension attribute inside a modal opened by the
 * extension-attribute form. On new data, it fills the entryentity rows from the "value" custom
 * parameter, a JSON object whose "items" array holds Caption and Value entries. The OK button
 * validates the rows first. Only if they pass does it return {"value": [{Caption, Value}, ...]} to
 * the parent and close, so the parent never receives invalid rows.
 */
package kd.fi.fatvs.formplugin.urge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 属性枚举表单
 */

public class UrgeBizObjectEnumFormPlugin extends AbstractFormPlugin {
	
	private final static String ENTRYKEY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnadd", "btndel", "btnok");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        fullEntryEntity();
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        final String key = control.getKey();
        if("btnok".equals(key)){
            // Returning here keeps the modal open with its tip showing, so the user can correct
            // the rows before confirming again.
            if(checkValueIsNull()){
                return;
            }
            returnData();
        }
    }

    /**
     * Rows are created in one batch sized to the items array, and each item fills the row at the
     * same position; a blank parameter or an empty items array leaves the grid empty.
     */
    private void fullEntryEntity(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pubParams = formShowParameter.getCustomParam("value");
        if(Objects.isNull(pubParams) || StringUtils.isBlank(pubParams)){
            return;
        }
        JSONObject extraInfo = JSON.parseObject((String) pubParams);
        JSONArray items = extraInfo.getJSONArray("items");
        if(items == null || items.size() <= 0){
            return;
        }
        IDataModel model = this.getModel();
        int[] rowIndexs = model.batchCreateNewEntryRow(ENTRYKEY,items.size());
        int i=0;
        for (Object item : items) {
            JSONObject enumItem = (JSONObject) item;
            // Missing Caption or Value keys set null cells, and checkValueIsNull catches these
            // later as half-filled rows.
            model.setValue("enumname",enumItem.get("Caption"),rowIndexs[i]);
            model.setValue("enumvalue",enumItem.get("Value"),rowIndexs[i]);
            i++;
        }
    }

    /**
     * 数据校验
     * @return 校验不通过时返回true
     */
    private boolean checkValueIsNull(){
        IDataModel model = this.getModel();
        DynamicObjectCollection entity = model.getEntryEntity(ENTRYKEY);
        if(null == entity || entity.size() <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("枚举设置不能为空。","UrgeBizObjectEnumFormPlugin_2","fi-fatvs-formplugin",new Object[0]));
            return true;
        }
        Set<String> names = new HashSet<>(8);
        Set<String> values = new HashSet<>(8);
        int validValues = 0;
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            String enumname = dynamicObject.getString("enumname");
            String enumvalue = dynamicObject.getString("enumvalue");
            // Rejects a row where exactly one of name or value is blank and reports its 1-based
            // row number. Rows with both blank pass and are ignored later.
            if((StringUtils.isBlank(enumname) & StringUtils.isNotBlank(enumvalue)) ||
                    (StringUtils.isNotBlank(enumname) & StringUtils.isBlank(enumvalue))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行枚举设置有问题。","UrgeBizObjectEnumFormPlugin_0","fi-fatvs-formplugin",new Object[0]),i + 1));
                return true;
            }
            if (StringUtils.isNotBlank(enumname) && StringUtils.isNotBlank(enumvalue)){
                validValues++;
                names.add(enumname);
                values.add(enumvalue);
            }
        }
        // Duplicates shrink a set below the count of complete rows. Example: rows (A,1) and (B,1)
        // give validValues 2 but only one distinct value, so validation fails.
        if (names.size() == validValues && values.size() == validValues){
            return false;
        }
        this.getView().showTipNotification(ResManager.loadKDString("枚举名、枚举值均不能重复。","UrgeBizObjectEnumFormPlugin_1","fi-fatvs-formplugin",new Object[0]));
        return true;

    }

    /**
     * 返回数据
     */
    private void returnData(){
        IDataModel model = this.getModel();
        DynamicObjectCollection entity = model.getEntryEntity(ENTRYKEY);
        if(null == entity || entity.size() <= 0){
            this.getView().returnDataToParent(null);
            this.getView().close();
            return;
        }
        List<Map<String,Object>> results = new ArrayList<>(8);
        for (DynamicObject dy : entity){
            String enumname = dy.getString("enumname");
            String enumvalue = dy.getString("enumvalue");
            // Rows with both fields blank passed validation and are dropped here, so only complete
            // pairs are returned.
            if (StringUtils.isBlank(enumname) || StringUtils.isBlank(enumvalue)){
                continue;
            }
            Map<String,Object> result = new HashMap<>(2);
            result.put("Caption",enumname);
            result.put("Value",enumvalue);
            results.add(result);
        }
        Map<String,Object> para = new HashMap<>();
        // The list goes under "value", the key that the parent's converCombo2Json reads before
        // rewrapping it as "items".
        para.put("value",results);
        this.getView().returnDataToParent(para);
        this.getView().close();

    }
}
