/*
 * Builds the detail page of one skill, identified by the skillId custom parameter. On creation,
 * and again after the refresh operation, it loads the skill record and its newest runtime rows,
 * hides controls by display mode and flag count, then fills the labels, the indicator grid and the
 * lifetime totals. In indicator mode the grid rows come from the runtime data, and clicking a
 * value hands the indicator to an extension point. In analysis-page mode a preset skill opens its
 * configured form into the content container; any other skill is shown through an extension point.
 */
package kd.fi.fatvs.formplugin.skill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;
import kd.fi.fatvs.common.enums.SkillUsageDisplayModeEnum;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.sdk.fi.fatvs.extpoint.skill.ISkillRunnableExtPlugin;
import kd.sdk.fi.fatvs.extpoint.skill.SkillIndicatorParam;
import kd.sdk.fi.fatvs.extpoint.skill.SkillRunAnalysisPageParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 数字员工详情页面，基础信息展示
 */
public class SkillDetailFormPlugin extends AbstractFormPlugin implements ClickListener, HyperLinkClickListener {

    /**
     * Used only to record a failure to open a preset skill's form.
     */
    private static final Log log = LogFactory.getLog(SkillDetailFormPlugin.class);

    /**
     * 数字员工的最大可维护数字标识
     */
    private static final int MAX_FLAG_INDEX = 4;

    /**
     * Highest default slot index, so there are three slots: paramname0/paramvalue0 to
     * paramname2/paramvalue2.
     */
    private static final int MAX_RUNTIME_DATA_INDEX = 2;

    /**
     * Registers this plugin on the entryentity grid so that hyperLinkClick receives clicks on its
     * link cells.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid cardEntryGrid = this.getControl("entryentity");
        cardEntryGrid.addItemClickListener(this);
        cardEntryGrid.addHyperClickListener(this);
    }

    /**
     * Visibility is set before values, so controls are already hidden when their labels are
     * filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取数字员工详情的参数
        Long skillId = this.getSkillId();

        // 获取数字员工详情信息
        DynamicObject skillInfo = FatvsSkillHelper.getSkillInfoById(skillId);

        // 获取数字员工最新的执行情况
        DynamicObjectCollection skillRuntimeData =
                FatvsSkillHelper.getNewestSkillRuntimeData(skillId);

        // 根据用途展示方式，决定具体的组件是否可见
        this.setFormVisible(skillInfo, skillRuntimeData);

        // 设置基础页面数据
        this.setFormValue(skillInfo, skillRuntimeData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only "refresh" is handled; it repeats the loading and filling done in
        // afterCreateNewData. Its case has no break, so it falls through to default, which does
        // nothing.
        switch (e.getOperateKey()) {
            case "refresh":
                // 获取数字员工详情的参数
                Long skillId = this.getSkillId();

                // 获取数字员工详情信息
                DynamicObject skillInfo = FatvsSkillHelper.getSkillInfoById(skillId);

                // 获取数字员工最新的执行情况
                DynamicObjectCollection skillRuntimeData =
                        FatvsSkillHelper.getNewestSkillRuntimeData(skillId);

                // 根据用途展示方式，决定具体的组件是否可见
                this.setFormVisible(skillInfo, skillRuntimeData);

                // 设置基础页面数据
                this.setFormValue(skillInfo, skillRuntimeData);

                // 更新页面
                this.getView().updateView();
            default:break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only clicks on the value column are handled. The row is taken as the grid's current row.
        if ("paramvalue".equals(fieldName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            String indicatorNum = rowEntity.getString("paramnum");
            // Rows without an indicator number carry nothing to open, so the click is ignored.
            if (StringUtils.isEmpty(indicatorNum)) {
                return;
            }
            // 构建入参
            SkillIndicatorParam indicatorParam = this.buildSkillIndicatorParam(indicatorNum);

            // 通过扩展点展示指标
            PluginProxy<ISkillRunnableExtPlugin> proxy = PluginProxy.create(ISkillRunnableExtPlugin.class, "kd.fi.fatvs.formplugin.skill.SkillDetailFormPlugin.click");
            // The extension plugin replaces the default handling and does the actual display; the
            // lambda's null return value is not used.
            proxy.callReplace(extPlugin -> {
                extPlugin.showSkillIndicator(indicatorParam);
                return null;
            });
        }
    }

    /**
     * The caller must put a Long under "skillId"; if the key is missing, null is returned.
     */
    private Long getSkillId() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = showParam.getCustomParams();
        return (Long) paramMap.get("skillId");
    }

    /**
     * 根据用途展示方式，决定具体的组件是否可见
     */
    private void setFormVisible(DynamicObject skillInfo, DynamicObjectCollection skillRuntimeData) {
        IFormView view = this.getView();

        // 设置用途展示方式的可见性
        this.setSkillUsageVisible(skillInfo, skillRuntimeData, view);

        // 设置数字标记的可见性
        this.setSkillFlagVisible(skillInfo, view);
    }

    /**
     * INDICATOR hides the skillusage container and trims the default slots; ANALYSIS_PAGE hides
     * the defaultskillusage area. Any other mode leaves both visible.
     */
    private void setSkillUsageVisible(DynamicObject skillInfo, DynamicObjectCollection skillRuntimeData, IFormView view) {
        SkillUsageDisplayModeEnum displayModeEnum = SkillUsageDisplayModeEnum.getSkillUsageDisplayModeEnumByValue(skillInfo.getString("displaymode"));

        switch (displayModeEnum) {
            case INDICATOR:
                view.setVisible(Boolean.FALSE, "skillusage");
                this.setDefaultRuntimeDataVisible(skillRuntimeData, view);
                break;
            case ANALYSIS_PAGE:
                view.setVisible(Boolean.FALSE, "defaultskillusage");
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏没有对应执行数据的默认指标位
     *
     * @param skillRuntimeData 数字员工执行情况
     * @param view 页面视图
     */
    private void setDefaultRuntimeDataVisible(DynamicObjectCollection skillRuntimeData, IFormView view) {
        // Null or empty data becomes an empty collection, so its size is 0 and all three slots are
        // hidden.
        if (CollectionUtils.isEmpty(skillRuntimeData)) {
            skillRuntimeData = new DynamicObjectCollection();
        }

        // Hides every slot from index 2 down to the row count. Example: one row hides slots 2 and
        // 1 and keeps slot 0; three or more rows hide nothing.
        for (int i = MAX_RUNTIME_DATA_INDEX; i >= skillRuntimeData.size(); i--) {
            view.setVisible(Boolean.FALSE, "paramname" + i);
            view.setVisible(Boolean.FALSE, "paramvalue" + i);
        }
    }

    /**
     * 数字员工的数字标记默认是5个标签，这里需要把多余的标签设置为不可见
     *
     * @param skillInfo 数字详情信息
     * @param view 视图
     */
    private void setSkillFlagVisible(DynamicObject skillInfo, IFormView view) {
        DynamicObjectCollection collection = (DynamicObjectCollection) skillInfo.get("skillflag");
        // Hides the labels at or above the flag count. Example: two flags hide skillflag4, 3 and
        // 2. With five or more flags nothing is hidden.
        for (int i = MAX_FLAG_INDEX; i >= collection.size(); i--) {
            view.setVisible(Boolean.FALSE, "skillflag" + i);
        }
    }

    /**
     * 设置页面初始数据
     */
    private void setFormValue(DynamicObject skillInfo, DynamicObjectCollection skillRuntimeData) {
        // Runs in order: base labels, then usage area, then lifetime totals.
        this.setSkillBaseValue(skillInfo);

        // 根据用途展示方式，决定右侧界面是业务展示页面还是指标展示
        this.setSkillUsageValue(skillInfo, skillRuntimeData);

        this.setSkillTotalValue(skillInfo);
    }

    /**
     * Sums every runtime record of the skill, not only the newest ones shown in the grid.
     */
    private void setSkillTotalValue(DynamicObject skillInfo) {
        long skillId = skillInfo.getLong("id");
        DynamicObjectCollection allSkillRuntimeData =
                FatvsSkillHelper.getAllSkillRuntimeData(skillId);

        Map<String, String> labelTextMap = new HashMap<>(16);

        // 累计处理数量、累计节约人力和累计节约成本
        if (CollectionUtils.isEmpty(allSkillRuntimeData)) {
            labelTextMap.put("sumtotal", "0");
            labelTextMap.put("sumpeoplework", "0");
            labelTextMap.put("sumsavemoney", "0");
            labelTextMap.entrySet().stream().forEach(e ->
                    this.<Label>getControl(e.getKey()).setText(e.getValue()));
            return;
        }

        BigDecimal sumtotal = new BigDecimal("0");
        BigDecimal sumpeoplework = new BigDecimal("0");
        BigDecimal sumsavemoney = new BigDecimal("0");
        for (DynamicObject runtimeData : allSkillRuntimeData) {
            sumtotal = sumtotal.add(runtimeData.getBigDecimal("totalcount"));
            sumpeoplework = sumpeoplework.add(runtimeData.getBigDecimal("peoplework"));
            sumsavemoney = sumsavemoney.add(runtimeData.getBigDecimal("savemoney"));
        }

        // Each formatter returns the value and its unit joined by the given space. Splitting on
        // that space puts the value at [0] and the unit at [1], so the result must contain the
        // space.
        String strTotal = AmountHelper.getStrTotal(sumtotal, " ");
        String[] strTotalSp = strTotal.split(" ");
        labelTextMap.put("sumtotal", strTotalSp[0]);
        labelTextMap.put("sumtotalunit", strTotalSp[1]);

        String strPeopleWork = AmountHelper.getStrPeopleWork(sumpeoplework, " ");
        String[] strPeopleWorkSp = strPeopleWork.split(" ");
        labelTextMap.put("sumpeoplework", strPeopleWorkSp[0]);
        labelTextMap.put("sumpeopleworkunit", strPeopleWorkSp[1]);

        String strSaveMoney = AmountHelper.getStrSaveMoney(sumsavemoney, " ");
        String[] strSaveMoneySp = strSaveMoney.split(" ");
        labelTextMap.put("sumsavemoney", strSaveMoneySp[0]);
        labelTextMap.put("sumsavemoneyunit", strSaveMoneySp[1]);

        // Each map key is the key of a Label control on the form.
        labelTextMap.entrySet().stream().forEach(e ->
                this.<Label>getControl(e.getKey()).setText(e.getValue()));
    }

    private void setSkillUsageValue(DynamicObject skillInfo, DynamicObjectCollection skillRuntimeData) {
        SkillUsageDisplayModeEnum displayModeEnum = SkillUsageDisplayModeEnum.getSkillUsageDisplayModeEnumByValue(skillInfo.getString("displaymode"));

        switch (displayModeEnum) {
            case INDICATOR:
                this.setSkillRuntimeIndicator(skillRuntimeData);
                break;
            case ANALYSIS_PAGE:
                // A preset skill opens its configured form; a non-preset one falls through to the
                // extension point. After that call the case continues into default, which only
                // breaks.
                boolean isPreset = skillInfo.getBoolean("preset");

                // 如果不是预置的，调用扩展点
                if (isPreset) {
                    presetSkillShowForm(skillInfo);
                    break;
                }
                nonPresetShowForm(skillInfo);
            default:
                break;
        }
    }

    private void nonPresetShowForm(DynamicObject skillInfo) {
        // 构建入参
        SkillRunAnalysisPageParam pageParam = this.buildSkillRunAnalysisPageParam(skillInfo);

        // 通过扩展点展示运行分析页面
        PluginProxy<ISkillRunnableExtPlugin> proxy = PluginProxy.create(ISkillRunnableExtPlugin.class, "kd.fi.fatvs.formplugin.skill.SkillDetailFormPlugin.nonPresetShowForm");
        // Uses a different extension point key from the indicator click, so the two can be handled
        // separately.
        proxy.callReplace(extPlugin -> {

            extPlugin.showSkillRunAnalysisPage(pageParam);

            return null;
        });
    }

    private SkillRunAnalysisPageParam buildSkillRunAnalysisPageParam(DynamicObject skillInfo) {
        SkillRunAnalysisPageParam pageParam = new SkillRunAnalysisPageParam();
        pageParam.setSkillNum(skillInfo.getString("number"));
        pageParam.setSkillId(skillInfo.getLong("id"));
        // The current view is passed so the extension can open its page inside this one.
        pageParam.setView(this.getView());
        return pageParam;
    }

    private void presetSkillShowForm(DynamicObject skillInfo) {
        // A failure to open the form is logged and not rethrown, so the rest of the page still
        // loads.
        try {
            this.showForm(skillInfo.getString("formid"));
        } catch (Exception e) {
            log.error("show form error formId = " + skillInfo.getString("formid"), e);
        }
    }

    private void setSkillBaseValue(DynamicObject skillInfo) {
        Map<String, String> labelTextMap = new HashMap<>(16);
        // These values are Label texts. The description and picture are model fields, so they are
        // set through the model below.
        labelTextMap.put("skillname", skillInfo.getString("name"));
        labelTextMap.put("office", skillInfo.getString("office.name"));
        labelTextMap.put("employee", skillInfo.getString("employee.name"));

        // 数字员工的数字标记
        this.putSkillFlagValue2Map(labelTextMap, skillInfo);

        labelTextMap.entrySet().stream().forEach(e ->
                this.<Label>getControl(e.getKey()).setText(e.getValue()));

        this.getModel().setValue("skilldesc", skillInfo.getString("description"));
        // 展示数字员工头像
        String proUrl = skillInfo.getString("picturefield");
        // Picture paths that contain "icons" or "/kingdee" are rebuilt on the tenant's domain
        // context URL. The path is cut from "/icons" or "/kingdee", and "icons" is checked first.
        // Example: "a/icons/x.png" becomes webUrl + "/icons/x.png". Math.max turns an indexOf of
        // -1 into 0, which keeps the whole string, for example when only "icons" without a slash
        // occurs.
        if (StringUtils.isNotBlank(proUrl) && (proUrl.contains("icons") || proUrl.contains("/kingdee"))) {
            String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            if (proUrl.contains("icons")) {
                proUrl = webUrl + proUrl.substring(Math.max(proUrl.indexOf("/icons"), 0));
            } else {
                proUrl = webUrl + proUrl.substring(Math.max(proUrl.indexOf("/kingdee"), 0));
            }
        } else if (StringUtils.isNotBlank(proUrl) && !proUrl.startsWith("http")) {
            proUrl = UrlService.getImageFullUrl(proUrl);
        }
        this.getModel().setValue("picturefield", proUrl);
    }

    private void setSkillRuntimeIndicator(DynamicObjectCollection skillRuntimeData) {
        // The grid is cleared first, so a refresh replaces the rows instead of appending to them.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isEmpty(skillRuntimeData)) {
            return;
        }

        this.getModel().batchCreateNewEntryRow("entryentity", skillRuntimeData.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < skillRuntimeData.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // Each runtime row carries its entry fields under the "entryentity." prefix. Row i
            // fills grid row i, which was created just above.
            dynamicObject.set("paramname", skillRuntimeData.get(i).getString("entryentity.paramname"));
            dynamicObject.set("paramvalue", skillRuntimeData.get(i).getString("entryentity.paramvalue"));
            dynamicObject.set("paramnum", skillRuntimeData.get(i).getString("entryentity.paramnum"));
        }

        // Only the grid is re-sent, because its rows were changed on the data objects directly.
        this.getView().updateView("entryentity");
    }

    private void putSkillFlagValue2Map(Map<String, String> labelMap, DynamicObject skillInfo) {
        // Flags are read from the basedata "fbasedataid" of each entry of the skillflag
        // collection.
        DynamicObjectCollection collection = (DynamicObjectCollection) skillInfo.get("skillflag");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        // 最多保留5个数字标记，移除多余的数字标记
        for (int i = collection.size() - 1; i > MAX_FLAG_INDEX; i--) {
            collection.remove(i);
        }

        for (int i = 0; i < collection.size(); i++) {
            labelMap.put("skillflag" + i, collection.get(i).getDynamicObject("fbasedataid").getString("name"));
        }
    }

    private void showForm(String formNum) {
        // Report forms need a ReportShowParameter; every other model type uses a plain
        // FormShowParameter.
        String modelType = FormMetadataCache.getFormConfig(formNum).getModelType();
        FormShowParameter formShowParam = new FormShowParameter();

        // 报表时
        if ("report".equalsIgnoreCase(modelType)) {
            formShowParam = new ReportShowParameter();
        }
        formShowParam.setFormId(formNum);
        formShowParam.getOpenStyle().setShowType(ShowType.InContainer);
        // The form opens inside this page's "content" container, with "fatvsFlag" set to "true" as
        // a custom parameter.
        formShowParam.getOpenStyle().setTargetKey("content");

        formShowParam.setCustomParam("fatvsFlag", "true");
        this.getView().showForm(formShowParam);
    }

    private SkillIndicatorParam buildSkillIndicatorParam(String indicatorNum) {
        SkillIndicatorParam param = new SkillIndicatorParam();

        // 获取数字员工ID
        Long skillId = this.getSkillId();
        param.setSkillId(skillId);

        // 获取数字员工编码
        DynamicObject skillDynObj = FatvsSkillHelper.getSkillInfoById(skillId);
        param.setSkillNum(skillDynObj.getString("number"));

        // 具体的页面
        param.setView(this.getView());

        // 指标编码
        param.setIndicatorNum(indicatorNum);
        return param;
    }
}
