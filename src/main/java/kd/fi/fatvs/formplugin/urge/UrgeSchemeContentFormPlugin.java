/*
 * Lets a user edit the rows of an urge message's sending content and hands the rows back to the
 * calling form. Each row holds a text before, an aggregate function, a business object property
 * and a text after. initialize reads the custom show parameters and derives the filter fields of
 * the urge object's entity type, plus the set of decimal field names. afterCreateNewData fills the
 * property combo from those fields and restores rows from the passed JSON. Clicking btnsave checks
 * every row against the merge mode and returns a list of maps to the parent before closing.
 */
package kd.fi.fatvs.formplugin.urge;

import com.alibaba.fastjson.JSON;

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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.fatvs.business.urge.dto.UrgeEntityTypeDto;
import kd.fi.fatvs.business.urge.helper.FATVSMultiLangHelper;
import kd.fi.fatvs.business.urge.helper.UrgeBizObjExtPropHelper;

/**
 *@ClassName UrgeSchemeContentFormPlugin
 *@Description事件规则配置的内容配置插件
 */
public class UrgeSchemeContentFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(UrgeSchemeContentFormPlugin.class);

    /**
     * Custom show parameters; the keys read are urgeobj, whethermerge and contentjson_tag. Set
     * before any early return in initFieldInfo, so later handlers can read it even when the entity
     * type is not resolved.
     */
    private Map<String,Object> params;
    private MainEntityType mainEntityType;
    /**
     * Starts empty, so if the entity type cannot be resolved the combo is filled with no items
     * rather than failing.
     */
    private List<FilterField> filterFields = new ArrayList<>(0);
    /**
     * Full field names of decimal fields, used to check that a sum function points at a numeric
     * property.
     */
    private Set<String> decimalPropField = new HashSet<>(0);

   
    @Override
    public void initialize() {
        super.initialize();
        // Needed so that click() is called for the save button.
        this.addClickListeners(new String[]{"btnsave"});
        //初始化单据属性信息
        initFieldInfo();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化业务对象
        initUrgeObg();
        //初始化分录值
        initEntityValue();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(key.equals("btnsave")){
            // Passed through unchanged to callContentMsg, where "0" selects the merged-sending
            // rules and any other value, including null, selects the separate-sending rules.
            Object whethermerge = params.get("whethermerge");
            //拼接发送内容
            List<Map<String, String>> mapList = callContentMsg(whethermerge);
            // An empty list (no rows) or null (a row failed a check) both keep the form open, and
            // a tip has already been shown in both cases.
            if(CollectionUtils.isEmpty(mapList)){
                return;
            }
            // 回传发送内容
            this.getView().returnDataToParent(mapList);
            this.getView().close();
        }

    }


    /**
     * 初始化实体相关属性信息
     */
    private void initFieldInfo() {
        //获取页面传入参数
        params = getFormShowParameter();
        Object entityName = params.get("urgeobj");
        if(StringUtils.isBlank(entityName)){
            log.error("UrgeSchemeContentFormPlugin init field params null");
            return;
        }
        // Returns the entity type together with its extended properties; a null result leaves
        // mainEntityType null and filterFields empty.
        UrgeEntityTypeDto entityTypeDto = UrgeBizObjExtPropHelper.getEntityTypeWithExtPropsFromCache(String.valueOf(entityName));
        if(Objects.isNull(entityTypeDto)){
            return;
        }
        mainEntityType = entityTypeDto.getMainEntityType();
        EntityTypeUtil typeUtil = new EntityTypeUtil();
        filterFields = typeUtil.getFilterFields(mainEntityType, false);
        //筛选出数值类型的字段，用于sum函数校验
        Set<String> decimalPropField = new HashSet<>(filterFields.size());
        for (FilterField filterField : filterFields) {
            IDataEntityProperty fieldProp = filterField.getFieldProp();
            if(fieldProp instanceof DecimalProp){
                String fullFieldName = filterField.getFullFieldName();
                decimalPropField.add(fullFieldName);
            }
        }
        this.decimalPropField = decimalPropField;
    }

    /**
     * 初始化发送内容单据属性信息
     */
    private void initUrgeObg() {
        // isNum is false, so every field is offered except those whose source property sits under
        // a sub-, tree-, link- or name-version entry.
        initUrgeObjCombo("urgeobj",filterFields,false);
    }

    /**
     * 初始化下拉属性
     * @param controlKey 控件标识
     * @param filterFields 过滤字段属性
     * @param isNum 是否为数值型
     */
    private void initUrgeObjCombo(String controlKey, List<FilterField> filterFields, boolean isNum) {
        ComboEdit defaultCombo = this.getView().getControl(controlKey);
        List<ComboItem> comboItems = new ArrayList<>(filterFields.size());

        for (FilterField filterField : filterFields) {
        	
            // The parent of the source property decides the skip, so fields of those entry kinds
            // never reach the combo.
            IDataEntityType parent = filterField.getSrcFieldProp().getParent();
            if(parent instanceof SubEntryProp || parent instanceof TreeEntryProp
                    || parent instanceof LinkEntryProp || parent instanceof NameVersionEntryProp){
                continue;
            }
            IDataEntityProperty fieldProp = filterField.getFieldProp();
            if(isNum && !(fieldProp instanceof DecimalProp)){
                continue;
            }
            // 以字段完整名称作为下拉项标题
            LocaleString caption = new LocaleString();
            caption.setLocaleValue(filterField.getFullFieldCaption());
            String fullFieldName = filterField.getFullFieldName();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(caption);
            comboItem.setValue(fullFieldName);
            comboItems.add(comboItem);
        }
        // Replaces any items the combo already had.
        defaultCombo.setComboItems(comboItems);
    }


    /**
     * 初始化分录数据
     */
    private void initEntityValue() {
        // The JSON that callContentMsg produced on an earlier save; when it is blank the model is
        // left as newly created.
        Object contentJsonTag = params.get("contentjson_tag");
        if(StringUtils.isBlank(contentJsonTag)){
            return;
        }
        String contentStr = (String) contentJsonTag;
        // Deserialized as a raw list whose elements are treated as string maps with the keys
        // pretext, function, urgeobj and posttext.
        List<Map<String,String>> paramList = SerializationUtils.fromJsonString(contentStr, List.class);

        IDataModel model = this.getModel();
        // Removes the existing rows and then creates exactly one row per map, so the counter i is
        // both the list position and the row index; for example, three maps give rows 0, 1 and 2.
        model.deleteEntryData("entryentity");
        int i = 0;
        model.batchCreateNewEntryRow("entryentity",paramList.size());
        for (Map<String, String> map : paramList) {

            // The stored text is multi-language JSON, which the helper merges into the row's
            // current locale value before it is set.
            model.setValue("pretext", FATVSMultiLangHelper.setLocaleValueByMultiLangJson(map.get("pretext"), (OrmLocaleValue) model.getValue("pretext",  i)), i);;
            model.setValue("function",map.get("function"),i);
            model.setValue("urgeobj",map.get("urgeobj"),i);
            model.setValue("posttext", FATVSMultiLangHelper.setLocaleValueByMultiLangJson(map.get("posttext"), (OrmLocaleValue) model.getValue("posttext", i)), i);
            i++;
        }
    }
    

    /**
     * 拼接发送内容
     */
    private List<Map<String, String>> callContentMsg(Object whethermerge) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        List<Map<String,String>> contentList = new ArrayList<>(8);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if(CollectionUtils.isEmpty(entryentity)){
            view.showTipNotification(ResManager.loadKDString("发送内容配置不能为空。",
            		"UrgeSchemeContentFormPlugin_5", "fi-fatvs-formplugin"));
            return contentList;
        }
        // 界面配置的最大行数，未配置时默认10行
        Object rowNum = model.getValue("contentmaxrow");
        // Used when contentmaxrow holds no value; with that default, 11 rows are rejected and 10
        // are accepted.
        int  maxRow = 10;
        if(!Objects.isNull(rowNum)) {
        	maxRow = (Integer)rowNum;
        }
        if(entryentity.size() > maxRow ){
            view.showTipNotification(String.format(ResManager.loadKDString("发送内容配置行数不能超过%s行。", 
            		"UrgeSchemeContentFormPlugin_0", "fi-fatvs-formplugin"), maxRow));
            return null;
        }

        int i = 0;
        for (DynamicObject dynamicObject : entryentity) {
            String urgeobj = dynamicObject.getString("urgeobj");
            String function = dynamicObject.getString("function");
            // In merged mode, function and property must both be set or both be blank, and sum
            // also needs a decimal property.
            if("0".equals(whethermerge)){
                //合并发送，函数和业务对象属性必须同时为空或同时不为空
                if((StringUtils.isBlank(function) && !StringUtils.isBlank(urgeobj))
                        || (!StringUtils.isBlank(function) && StringUtils.isBlank(urgeobj))){
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行，合并发送时，函数和催办业务对象属性必须同时为空或同时不为空。",
                    		"UrgeSchemeContentFormPlugin_3", "fi-fatvs-formplugin"), i + 1));
                    return null;
                }
                //合并发送时，且函数为sum时，催办业务对象属性必须为数值型
                if(!StringUtils.isBlank(function) && "sum".equals(function)){
                    if(!decimalPropField.contains(urgeobj)){
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行，合并发送时，且函数为sum时，催办业务对象属性必须为数值型。",
                        		"UrgeSchemeContentFormPlugin_4", "fi-fatvs-formplugin"), i + 1));
                        return null;
                    }
                }
            }else{
                //分别发送时
                //1.如果使用函数，则催办业务对象属性不能为空
                if(!StringUtils.isBlank(function)){
                    if(StringUtils.isBlank(urgeobj)){
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行，分别发送时，且使用函数时，催办业务对象属性不能为空。",
                        		"UrgeSchemeContentFormPlugin_2", "fi-fatvs-formplugin"), i + 1));
                        return null;
                    }
                    if(!isEntryProp(mainEntityType,urgeobj)){
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行，分别发送时，且使用函数时，催办业务对象属性必须为分录字段。",
                        		"UrgeSchemeContentFormPlugin_1", "fi-fatvs-formplugin"), i + 1));
                        return null;
                    }
                    //2.使用函数为sum时，催办业务对象属性必须为数值型
                    if("sum".equals(function) && !decimalPropField.contains(urgeobj)){
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行，分别发送时，且函数为sum时，催办业务对象属性必须为数值型。",
                        		"UrgeSchemeContentFormPlugin_6", "fi-fatvs-formplugin"), i + 1));
                        return null;
                    }
                }
            }
            //获取标题json数据
            String pretext = StringUtils.isBlank(dynamicObject.getString("pretext")) ? null : JSON.toJSONString(dynamicObject.get("pretext"));
            //获取内容json数据
            String posttext = StringUtils.isBlank(dynamicObject.getString("posttext")) ? null : JSON.toJSONString(dynamicObject.get("posttext"));

            // Same four keys that initEntityValue reads back.
            Map<String,String> result = new HashMap<>(3);
            result.put("pretext",pretext);
            result.put("function",function);
            result.put("urgeobj",urgeobj);
            result.put("posttext",posttext);
            contentList.add(result);
            // Only advanced after a row passes, which matches the row index because any failure
            // returns at once.
            i++;
        }
        return contentList;

    }

    /**
     * 获取参数
     */
    private Map<String, Object> getFormShowParameter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParams();
    }


    /**
     * 判断传入property是否为dt的分录字段
     * @param dt 实体类型
     * @param propertyName 字段属性
     * @return 是否为分录字段
     */
    private boolean isEntryProp(MainEntityType dt,String propertyName)
    {
        // Walks a dotted property path. The first segment is looked up on the main entity, and
        // each later segment only inside the previous segment's base data type. The walk returns
        // true at the first segment that is an EntryProp; for example, "x.y" returns true at x
        // when x is an entry, without resolving y. An unknown first segment leaves prop null,
        // which is not an EntryProp, so the next segment fails the BasedataProp test and the
        // method returns false.
        String[] propNameArr =propertyName.split("\\.");
        DataEntityPropertyCollection properties = dt.getProperties();;
        IDataEntityProperty prop = null;
        for (int i = 0; i < propNameArr.length; i++) {
            if(i == 0){
                 prop = properties.get(propNameArr[i]);
            }else{
                if(!(prop instanceof BasedataProp)){
                    return false;
                }
                prop = ((BasedataProp)prop).getComplexType().getProperties().get(propNameArr[i]);
            }
            if((prop instanceof EntryProp)){
                return true;
            }
        }
        return false;
    }
    
}
