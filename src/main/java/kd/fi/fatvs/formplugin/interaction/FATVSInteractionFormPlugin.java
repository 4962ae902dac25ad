/*
 * Drives the warning-interaction slide page for one digital employee. A parameter object waiting
 * in the distributed cache under the current user's id is read once and removed. Only when its
 * supTabIdx is 1 does the page fill the avatar, warning grid, gauge, daily summary and chat robot
 * panel. The employee id from that object is kept in the page cache, and setWarningEntry,
 * initDaily and dailyInform all parse it back from there, so it must be stored first. Selecting a
 * grid row redraws the gauge, and toggling the daily-notice box saves or deletes a status record
 * for the user and employee pair.
 */
package kd.fi.fatvs.formplugin.interaction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.chart.GaugeSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.core.dto.interaction.FATVSDailyDTO;
import kd.fi.fatvs.business.core.dto.interaction.FATVSWarnInfoDTO;
import kd.fi.fatvs.business.warn.helper.AlarmMessageHelper;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.formplugin.util.FATVSFormPluginUtil;

/**
 * FATVS 尔卫i管家交互主页面。
 *
 */
public class FATVSInteractionFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(FATVSInteractionFormPlugin.class);
    /**
     * 缓存key前缀。.
     */
    private final static String paramCacheKeyPrefix = "FATVSRightParam_";
    /**
     * 页面缓存员工id.
     */
    private static final String     PAGE_CACHE_EMPLOYEE_ID     = "pageCacheEmployeeId";
    /**
     * 页面缓存初识化对话机器人.
     */
    private static final String     PAGE_CACHE_INIT_CHAT_BOT   = "pageCacheInitChatBot";
    /**
     * 三个tab控件id
     */
    private static final String[]   tabArr                     = new String[] {"tabwarning", "tabdaily", "tabqa"};
    /**
     * 交互tab页面key。
     */
    private final static String[]   tabInteractionArr          = new String[] {"tabhome", "tabwarn"};
    /**
     * 控件定义，避免书写错误。
     */
    private final static String     KEY_EMPIMG = "empimg";
    private final static String     KEY_AIS_WEB_XIAO_K = "xiaok_self";
    /**
     * 预警仪表盘控件id。
     */
    private final static String    KEY_GAUGECHARTAP    = "gaugechartap";
    /**
     * Rich text control that receives the two-line daily summary, date and ruled blank lines built
     * in initDaily.
     */
    private final static String    KEY_RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * Checkbox field for the daily notice; initDaily sets it from the stored status record and
     * propertyChanged persists its changes through dailyInform.
     */
    private final static String    KEY_DAILYINFORM  = "dailyinform";
    private final static String    KEY_CLOSEPAGE      = "closepage";
    private final static String    KEY_BACKHOMEPAGE1  = "backhomepage1";
    private final static String    KEY_BACKHOMEPAGE2 = "backhomepage2";
    /**
     * Entry grid whose rows are rebuilt from the alarm list on each setWarningEntry call; the
     * selected row supplies every value the gauge draws.
     */
    private final static String    KEY_WARNINGENTRY            = "warningentry";
    private final static String    KEY_INDEXCONDITION    = "indexcondition";
    private final static String    KEY_ALARMSTATUS  = "alarmstatus";
    /**
     * Index type "1" appends a percent sign both to the condition text and to the gauge's centre
     * label.
     */
    private final static String    KEY_INDEXTYPE     = "indextype";
    private final static String    KEY_INDEXVALUE   = "indexvalue";
    private final static String    KEY_MINVALUE        = "minvalue";
    private final static String    KEY_MAXVALUE    = "maxvalue";
    /**
     * Raw compare codes above 1 have 2 subtracted wherever this page renders them, so 2 folds to 0
     * and 3 folds to 1.
     */
    private final static String    KEY_COMPARESTATUS         = "comparestatus";
    private final static String    KEY_ALARMVALUE  = "alarmvalue";
    private final static String    KEY_WARNSKILL = "warnskill";
    private final static String    KEY_WARNINDEX    = "warnindex";
    /**
     * Container into which the chat robot's portal form is opened; it is hidden whenever the form
     * cannot be shown.
     */
    private final static String    KEY_WEBKFLEX    = "webkflex";
    /**
     * Panel shown in place of the robot container when the robot is not initialized or no portal
     * form number exists.
     */
    private final static String    KEY_WEBKNOINITINFOFLEX    = "webknoinitinfoflex";
    /**
     * Together with noinit2, holds the two halves of the not-initialized message shown in the
     * panel above.
     */
    private final static String    KEY_NOINIT1     = "noinit1";
    private final static String    KEY_NOINIT2       = "noinit2";
    /**
     * Outer tab whose pages are listed in tabInteractionArr: index 0 is tabhome and index 1 is
     * tabwarn.
     */
    private final static String     KEY_TABINTERACTION = "tabinteraction";

    /**
     * Only the close button and the two back buttons get click listeners, and click handles each
     * of them by key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_CLOSEPAGE,KEY_BACKHOMEPAGE1, KEY_BACKHOMEPAGE2);
    }

    /**
     * Grid row selection and outer tab switching are wired here so that selectRowsChange and
     * tabSelected receive their events.
     */
    @Override
    public void initialize() {
        super.initialize();

        EntryGrid warningEntry = getControl(KEY_WARNINGENTRY);
        warningEntry.addSelectRowsListener(this);

        Tab tabInteractionAp = getControl(KEY_TABINTERACTION);
        tabInteractionAp.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initControl(this.getView(), this.getModel());
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // Switching to the warning tab re-runs initControl, but that method removes the cached
        // parameters on first use. The repeat therefore only refills the page if a new parameter
        // object was cached in the meantime.
        if (tabInteractionArr[1].equalsIgnoreCase(tabKey)) {
            initControl(this.getView(), this.getModel());
        }
    }

    /**
     * 初始化页面控件，包括预警仪表盘的参数信息，小K模型相关信息，日常信息以及设置等
     */
    private void initControl(IFormView view, IDataModel model){
        long currUserId = RequestContext.get().getCurrUserId();
        // The cache key is the fixed prefix plus the current user id, so each user has a single
        // pending parameter slot.
        String paramJson = FatvsDistributeCache.get(paramCacheKeyPrefix + currUserId);
        if (StringUtils.isEmpty(paramJson)) {
            return;
        }
        // Removed right after reading, which makes the parameters one-shot. afterBindData,
        // tabSelected and the afterShowSlideBill event all call this method, and only the first
        // call after a new cache write does any work.
        FatvsDistributeCache.remove(paramCacheKeyPrefix + currUserId);
        JSONObject paramObject = SerializationUtils.fromJsonString(paramJson, JSONObject.class);
        int supTabIdx = paramObject.getIntValue("supTabIdx");
        if (supTabIdx != 1) {
            // 只有交互预警页时执行下面方法
            return;
        }
        Long employeeId = paramObject.getLong("employeeId");
        // Stored before any helper runs, because setWarningEntry, initDaily and later dailyInform
        // parse this page cache value back into a long.
        view.getPageCache().put(PAGE_CACHE_EMPLOYEE_ID, String.valueOf(employeeId));
        // 员工头像
        DynamicObject empDyo = BusinessDataServiceHelper.loadSingleFromCache(employeeId, "fatvs_employee");
        if (empDyo != null) {
            String avatarUrl = empDyo.getString("avatar");
            // For usertype "0" the avatar path is rebuilt on the tenant's domain context URL,
            // keeping everything from "/images" onward. If "/images" is absent, indexOf gives -1,
            // Math.max turns it into 0, and the whole stored path is appended.
            if ("0".equals(empDyo.getString("usertype"))) {
                avatarUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode())
                        + avatarUrl.substring(Math.max(avatarUrl.indexOf("/images"), 0));
            }
            model.setValue(KEY_EMPIMG, avatarUrl);
        }
        view.updateView("flexpanelap1");
        // 预警明细信息
        setWarningEntry(view, model);
        // The gauge is drawn for row 0 here, matching the row setWarningEntry selects; later row
        // picks redraw it through selectRowsChange.
        if (model.getEntryRowCount(KEY_WARNINGENTRY) > 0) {
            view.setVisible(Boolean.TRUE, KEY_GAUGECHARTAP);
            initGaugeChartAp(view, model, 0);
        } else {
            view.setVisible(Boolean.FALSE, KEY_GAUGECHARTAP);
        }
        // 日常信息
        initDaily(view, model);
        // 对话机器人
        initChatBot(view, model);
        // 设置tab
        int tabIdx = paramObject.getIntValue("tabIdx");
        // 如果该员工没有预警指标设置则不显示预警tab，如果初始tab设置的tab为预警，则默认选中日常信息
        QFilter qFilter = new QFilter("employee", QCP.equals, employeeId)
                .and("enable", QCP.equals, '1');
        // With no enabled warning detail for this employee the warning tab is hidden, and a
        // requested tabIdx of 0 (warning) becomes 1 (daily). A tabIdx of 2 stays unchanged.
        if (QueryServiceHelper.exists("fatvs_warndetail", qFilter.toArray())) {
            view.setVisible(Boolean.TRUE, tabArr[0]);
        } else {
            view.setVisible(Boolean.FALSE, tabArr[0]);
            tabIdx = tabIdx == 0 ? 1 : tabIdx;
        }
        // 激活指定的tab
        Tab tabAp = view.getControl("tabap");
        // tabIdx indexes tabArr directly, so the cached value must lie between 0 and 2.
        tabAp.activeTab(tabArr[tabIdx]);
        // 是否显示页面返回按钮。
        Boolean backHomePage = paramObject.getBoolean("backHomePage");
        // A missing backHomePage flag shows both back buttons; an explicit false hides them.
        view.setVisible(backHomePage == null ? Boolean.TRUE : backHomePage, KEY_BACKHOMEPAGE1,KEY_BACKHOMEPAGE2);

        Tab tabInteractionAp = view.getControl(KEY_TABINTERACTION);
        // supTabIdx is always 1 at this point, so this activates tabwarn.
        tabInteractionAp.activeTab(tabInteractionArr[supTabIdx]);
    }

    /**
     * 设置预警明细信息
     */
    private void setWarningEntry(IFormView view, IDataModel model) {
        Long employeeId = Long.parseLong(view.getPageCache().get(PAGE_CACHE_EMPLOYEE_ID));
        List<FATVSWarnInfoDTO> warnInfoDTOList = AlarmMessageHelper.queryAlarmList(employeeId);
        // Old rows are dropped first so that repeated calls replace the previous alarm list
        // instead of appending to it.
        model.deleteEntryData(KEY_WARNINGENTRY);

        if (!warnInfoDTOList.isEmpty()) {
            // Rows are created in one batch and then filled in list order, so grid row i holds
            // warnInfoDTOList element i.
            model.batchCreateNewEntryRow(KEY_WARNINGENTRY, warnInfoDTOList.size());
            DynamicObjectCollection warnEntry = model.getEntryEntity(KEY_WARNINGENTRY);
            int idx = 0;
            for (FATVSWarnInfoDTO warnInfoDTO : warnInfoDTOList) {
                DynamicObject dyo = warnEntry.get(idx++);
                // 1、预警状态
                dyo.set(KEY_ALARMSTATUS, warnInfoDTO.getAlarmStatus());
                // 2、0：绝对值，1：百分比
                dyo.set(KEY_INDEXTYPE, warnInfoDTO.getIndextype());
                // 3、指标当前值
                dyo.set(KEY_INDEXVALUE, warnInfoDTO.getIndexValue());
                // 4、指标最小值
                dyo.set(KEY_MINVALUE, warnInfoDTO.getMinvalue());
                // 5、指标最大值
                dyo.set(KEY_MAXVALUE, warnInfoDTO.getMaxvalue());
                // 6、比较方式
                dyo.set(KEY_COMPARESTATUS, warnInfoDTO.getCompareStatus());
                // 7、预警阈值
                dyo.set(KEY_ALARMVALUE, warnInfoDTO.getAlarmValue());
                // 8、技能
                dyo.set(KEY_WARNSKILL, warnInfoDTO.getWarnSkill());
                // 9、指标
                dyo.set(KEY_WARNINDEX, warnInfoDTO.getWarnIndex());
                // 副标题：XXX的XXX小于XX
                dyo.set(KEY_INDEXCONDITION, this.concatIndexCondition(warnInfoDTO));
            }
            view.updateView(KEY_WARNINGENTRY);
            EntryGrid warningEntry = getControl(KEY_WARNINGENTRY);
            // Selects the first warning so the highlighted row matches the gauge that initControl
            // draws for row 0.
            warningEntry.selectRows(0);
        }
    }

    /**
     * 拼接预警指标条件描述。
     * @param warnInfoDTO 预警参数。
     */
    private String concatIndexCondition(FATVSWarnInfoDTO warnInfoDTO) {
        String compareStatus = warnInfoDTO.getCompareStatus();
        int compareStatusInt = Integer.parseInt(compareStatus);
        // 若大于/大等，小于/小等 合并
        compareStatusInt = compareStatusInt > 1 ? (compareStatusInt - 2) : compareStatusInt;
        compareStatus = String.valueOf(compareStatusInt);
        // An index value equal to the threshold by compareTo, so 80 and 80.00 match, is worded as
        // 等于. Otherwise the folded code is used as is for alarm status "1" and flipped by XOR with
        // 1 for any other status. Example: raw code 3 folds to 1; with status "0", 1 ^ 1 gives 0
        // and the text says 大于.
        String compareStatusText = warnInfoDTO.getIndexValue().compareTo(warnInfoDTO.getAlarmValue()) == 0
                ? ResManager.loadKDString("等于", "FATVSInteractionFormPlugin_8", "fi-fatvs-formplugin")
                // 预警状态不为1时取反
                : getCompareStatusText("1".equals(warnInfoDTO.getAlarmStatus()) ? compareStatus
                : String.valueOf((1 ^ Integer.parseInt(compareStatus, 2))));
        // Example with the default pattern: skill S, index I, text 小于, threshold 80 and indextype
        // "1" give the second argument I小于80%, so the result reads S的I小于80%.
        return String.format(ResManager.loadKDString("%1$s的%2$s",
                "FATVSInteractionFormPlugin_1",
                "fi-fatvs-formplugin"),
                warnInfoDTO.getWarnSkill(),
                warnInfoDTO.getWarnIndex()
                        + compareStatusText
                        + warnInfoDTO.getAlarmValue()
                        + ("1".equals(warnInfoDTO.getIndextype()) ? "%" : ""));
    }

    /**
     * Only "0" yields 大于; any other string, including the folded or flipped "1", yields 小于.
     */
    private String getCompareStatusText(String compareStatus) {
        return "0".equals(compareStatus)
                ? ResManager.loadKDString("大于", "FATVSInteractionFormPlugin_2", "fi-fatvs-formplugin")
                : ResManager.loadKDString("小于", "FATVSInteractionFormPlugin_3", "fi-fatvs-formplugin");
    }

    /**
     * Rebuilds the gauge from one warning grid row. Min, max, threshold and current value are read
     * as strings and parsed with BigDecimal, so the row must hold numeric text.
     */
    private void initGaugeChartAp(IFormView view, IDataModel model, int rowIdx) {
        GaugeChart gaugeChart = getControl(KEY_GAUGECHARTAP);
        gaugeChart.clearData();
        GaugeSeries gaugeSeries = gaugeChart.createGaugeSeries("");
        // 1、仪表盘中间显示的"%"或留白
        Map<String, Object> detailMap = new HashMap<>(4);
        detailMap.put("formatter", "{value}" + ("1".equals(model.getValue(KEY_INDEXTYPE, rowIdx)) ? "%" : ""));
        detailMap.put("offsetCenter", new Object[]{0, "63%"});
        detailMap.put("fontSize", 24);
        gaugeSeries.setDetail(detailMap);
        // 2、设置最小/最大值
        BigDecimal minValue = new BigDecimal((String) model.getValue(KEY_MINVALUE, rowIdx));
        BigDecimal maxValue = new BigDecimal((String) model.getValue(KEY_MAXVALUE, rowIdx));
        gaugeSeries.setPropValue("min", minValue);
        gaugeSeries.setPropValue("max", maxValue);
        // 3、按预警阈值设置不同数值区间的颜色

        Map<String, Object> axisLineMap = new HashMap<>(1);
        Map<String, Object> lineStyleMap = new HashMap<>(2);
        lineStyleMap.put("width", 20);
        List<Object[]> colorList = new ArrayList<>(2);

        // The threshold becomes a fraction of the min-to-max span, rounded half up to three
        // decimals. Example: min 0, max 200 and threshold 50 give 50/200 = 0.250. Max must differ
        // from min, or divide throws ArithmeticException.
        BigDecimal alarmValue = new BigDecimal((String) model.getValue(KEY_ALARMVALUE, rowIdx));
        // 百分比
        BigDecimal alarmRatio = alarmValue.subtract(minValue).divide(maxValue.subtract(minValue),
                3, RoundingMode.HALF_UP);
        String compareStatus = (String) model.getValue(KEY_COMPARESTATUS, rowIdx);
        BigDecimal adjustValue = new BigDecimal("0.001"); // 用于提高预警精度
        // For raw codes 1 and 2 the band boundary moves 0.001 lower, for example 0.250 to 0.249,
        // so the first band ends just before the threshold instead of on it.
        if ("1".equals(compareStatus) || "2".equals(compareStatus)) {
            alarmRatio = alarmRatio.subtract(adjustValue);
        }
        int compareStatusInt = Integer.parseInt(compareStatus);
        // The code is folded as in concatIndexCondition. For 1 (rendered 小于) the band up to the
        // threshold is red #FD6C6A and the rest green #3DC887; for 0 the two colors swap.
        compareStatus = String.valueOf(compareStatusInt > 1 ? compareStatusInt - 2 : compareStatusInt);
        colorList.add(new Object[]{alarmRatio,
                "1".equals(compareStatus) ? "#FD6C6A" : "#3DC887"});
        // The second stop at 1 closes the range, so the two colored bands together cover the whole
        // dial.
        colorList.add(new Object[]{1,
                "1".equals(compareStatus) ? "#3DC887" : "#FD6C6A"});

        lineStyleMap.put("color", colorList);
        axisLineMap.put("lineStyle", lineStyleMap);
        gaugeSeries.setPropValue("axisLine", axisLineMap);

        Map<String, Object> splitLineMap = new HashMap<>(1);
        splitLineMap.put("length", 20);
        gaugeSeries.setPropValue("splitLine", splitLineMap);

        Map<String, Object> pointerMap = new HashMap<>(1);
        pointerMap.put("width", 4);
        gaugeSeries.setPropValue("pointer", pointerMap);

        Map<String, Object> titleMap = new HashMap<>(2);
        titleMap.put("offsetCenter", new Object[]{0, "83%"});
        titleMap.put("fontSize", 12);
        gaugeSeries.setPropValue("title", titleMap);
        // A single data point, named by the warning index and valued by the current index value,
        // which the pointer shows.
        gaugeSeries.setData(new ItemValue[]{new ItemValue((String) model.getValue(KEY_WARNINDEX, rowIdx),
                new BigDecimal((String) model.getValue(KEY_INDEXVALUE, rowIdx)))});
        // 5、绑定数据
        gaugeChart.bindData(null);
        view.updateView(KEY_GAUGECHARTAP);
    }

    /**
     * 初始化每日信息内容
     * @param view 视图
     * @param model 数据模型
     */
    private void initDaily(IFormView view, IDataModel model) {
        Long employeeId = Long.parseLong(view.getPageCache().get(PAGE_CACHE_EMPLOYEE_ID));
        // 查询员工每日统计信息
        FATVSDailyDTO dailyDTO =  AlarmMessageHelper.queryEmployeeDailyData(employeeId);
		// Counts use #,### (12345 becomes 12,345), and saved hours use #,##0.00 (1234.5 becomes
		// 1,234.50). The grouping commas matter for the line split below.
		String   pattern = "#,###";
        DecimalFormat dfNoSca = new DecimalFormat(pattern);
        pattern = "#,##0.00";
        DecimalFormat dfSca = new DecimalFormat(pattern);
        String handleCntStr = dfNoSca.format(dailyDTO.getHandleCount());
        String saveHourCntStr = dfSca.format(dailyDTO.getSaveHourCount());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dailyCondition = String.format(
                ResManager.loadKDString("今天共处理了%1$s条数据，帮您节约了%2$s个小时时间。",
                        "FATVSInteractionFormPlugin_7", "fi-fatvs-formplugin"),
                handleCntStr,
                saveHourCntStr);

        // 按显示宽度拆成两行：中文计2，数字和分隔符计1，首行宽度上限38
        int substringIdx = 38;
        // Non-Chinese locales keep the plain 38-character cut. In the loop, reaching width 38
        // keeps the current char in row one. Reaching 39 means a width-2 char overshot, so
        // substringIdx steps back and that char starts row two; the full-width ， counts as 2.
        if (Lang.get().toString().startsWith("zh")) {
            char[] dailyCharArr = dailyCondition.toCharArray();
            char dailyChar;
            substringIdx = 0;
            int cnt = 0;
            for (int len = dailyCharArr.length, i = 0; i < len; i++) {
                dailyChar = dailyCharArr[i];
                substringIdx++;
                cnt += ',' == dailyChar || '.' == dailyChar || (dailyChar >= '0' && dailyChar <= '9') ? 1 : 2;
                if (cnt == 38) {
                    break;
                }
                if (cnt == 39) {
                    substringIdx--;
                    break;
                }
            }
        }
        // 避免数字被拆到两行
        String row1 = dailyCondition.substring(0, substringIdx);
        String row2 = dailyCondition.substring(substringIdx);
        char row1Char = row1.charAt(row1.length() - 1);
        char row2Char = row2.charAt(0);
        // If the cut falls between two chars from 0-9, comma or dot, the text is re-split just
        // before the saved-hours figure. The figure is quoted because its dot is a regex metachar.
        // Example: 今天共处理了12,345条数据，帮您节约了1,234.50个小时时间。 reaches width 38 (12 + 6 + 18 + 2) on the
        // comma of 1,234.50. The re-split gives row one ending 节约了 and row two 1,234.50个小时时间。
        if (Pattern.matches("^[0-9,.]*$", String.valueOf(row1Char))
                && Pattern.matches("^[0-9,.]*$", String.valueOf(row2Char))) {
            String[] split = dailyCondition.split(Pattern.quote(saveHourCntStr));
            row1 = split[0];
            row2 = saveHourCntStr + split[1];
        }
        RichTextEditor edit = getControl(KEY_RICHTEXTEDITORAP);
        // The body is a small spacer, row one, a rule, row two, a rule, today's date as yyyy-MM-dd
        // aligned right, then three blank ruled lines.
        edit.setText("<p><span style=\"font-size: 8px;\">\u00a0</span></p>\n"
                + "<p><span style=\"font-size: 18px;\"><span style=\"font-family: consolas;\">" + row1 +
                "</span></span></p>\n" +
                "<hr />\n" +
                "<p><span style=\"font-size: 18px;\"><span style=\"font-family: consolas;\">" + row2 +
                "</span></span></p>\n" +
                "<hr />\n" +
                "<p style=\"text-align: right;\"><span style=\"font-size: 18px;\"><span style=\"font-family: consolas;\">"
                + sdf.format(new Date()) +
                "</span></span></p>\n" +
                "<hr />\n" +
                "<p>\u00a0</p>\n" +
                "<hr />\n" +
                "<p>\u00a0</p>\n" +
                "<hr />\n" +
                "<p>\u00a0</p>\n" +
                "<hr />");
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("userid", QCP.equals, userId)
                .and("employeeid", QCP.equals, employeeId);
        // The checkbox reflects whether a status record exists for this user and employee pair,
        // which is exactly what dailyInform creates or deletes.
        DynamicObject infoDyo = QueryServiceHelper.queryOne("fatvs_userinformstatus",
                KEY_DAILYINFORM, filter.toArray());
        // With no stored status row, the box starts unchecked.
        model.setValue(KEY_DAILYINFORM,
                infoDyo != null ? infoDyo.get(KEY_DAILYINFORM) : Boolean.FALSE);
    }
    
    /**
     * 对话机器人相关信息
     */
    private void initChatBot(IFormView view, IDataModel model) {
    	try {
            // The reply is cast to boolean, so a null or non-boolean result throws and lands in
            // the catch below, as does any failure of the remote call.
            boolean isInit = (boolean)DispatchServiceHelper.invokeBizService("ai", "cbp", "CbpService", "isLittleKInit", new Object[]{RequestContext.get().getAccountId(), RequestContext.get().getTenantId()});
            String formId = getToShowFormNumber();
            // The "not initialized" panel appears when the robot is not initialized or no portal
            // form number exists; otherwise the form opens in the webkflex container.
            if (!isInit || StringUtils.isEmpty(formId)) {
				view.setVisible(Boolean.FALSE, KEY_WEBKFLEX);
				view.setVisible(Boolean.TRUE, KEY_WEBKNOINITINFOFLEX);
                model.setValue(KEY_NOINIT1, ResManager.loadKDString("小K未初始化，请进入",
                        "FATVSInteractionFormPlugin_9", "fi-fatvs-formplugin"));
                model.setValue(KEY_NOINIT2,ResManager.loadKDString("【小K智能语音助手】点击初始化后使用。",
                        "FATVSInteractionFormPlugin_10", "fi-fatvs-formplugin"));
            } else{
				view.setVisible(Boolean.TRUE, KEY_WEBKFLEX);
				view.setVisible(Boolean.FALSE, KEY_WEBKNOINITINFOFLEX);
                showCustomPage(view,formId,KEY_WEBKFLEX);
            }
		} catch (Exception e) {
            log.error("fatvs xiaok error : " + e);
			// Any failure hides both the robot container and the not-initialized panel, and shows
			// a tip instead.
			view.setVisible(Boolean.FALSE, KEY_WEBKFLEX, KEY_WEBKNOINITINFOFLEX);
			view.showTipNotification(ResManager.loadKDString("对话机器人小K遇到问题。",
                    "FATVSInteractionFormPlugin_0", "fi-fatvs-formplugin"));
		}
    }
    
    /**
     * Opens the form inside the named container of this view rather than as a separate window,
     * passing adaptWindow as a custom parameter.
     */
    private void showCustomPage(IFormView view, String formId,String targetKey) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setCustomParam("adaptWindow", true);
        fsp.getOpenStyle().setTargetKey(targetKey);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        view.showForm(fsp);
    }
    
	private String getToShowFormNumber() {
		// Memoizes the portal form number in the page cache under a fixed key. A missing database
		// value is stored as an empty string, so later calls skip the query and initChatBot treats
		// the form as unavailable.
		String cacheKey = "fk.pt.form";
		String v = getPageCache().get(cacheKey);
		if (v != null) {
			return v;
		}

		String formId = getToShowFormNumberFromDb();
		if (formId == null) {
			formId = "";
		}

		getPageCache().put(cacheKey, formId);
		return formId;
	}
	
	private String getToShowFormNumberFromDb() {
		// Only fFormNumber of the first returned row is read; an empty table gives null.
		String sql = "select fid,fFormNumber from t_ais_portal_form";
		return DB.query(DBRoute.of("sys"), sql,e->{
			if (e.next()) {
				return e.getString("fFormNumber");
			}

			return null;
		});
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        // Only the daily-notice checkbox is handled; other property changes are ignored here.
        if (KEY_DAILYINFORM.equals(propertyName)) {
            Boolean dailyInform = (Boolean)newValue;
            dailyInform(view, dailyInform);
        }
    }

    /**
     * "每日通知"是否选中，选中时保存通知状态，取消时删除。
     * @param view   视图。
     * @param dailyInform 每天提醒结果。
     */
    private void dailyInform(IFormView view, Boolean dailyInform) {
        long employeeId = Long.parseLong(view.getPageCache().get(PAGE_CACHE_EMPLOYEE_ID));
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("employeeid", QCP.equals, employeeId)
                .and("userid", QCP.equals, userId);
        // Checking upserts one status record for this employee and the current user: it is loaded
        // if present, else created, then saved with dailyinform true. Unchecking deletes every
        // record matching both ids, so record existence alone is what initDaily reads as the
        // checked state.
        if (dailyInform) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle("fatvs_userinformstatus",
                    "employeeid,userid,dailyinform", filter.toArray());
            if (dyo == null) {
                dyo = BusinessDataServiceHelper.newDynamicObject("fatvs_userinformstatus");
            }
            dyo.set("employeeid", employeeId);
            dyo.set("userid", userId);
            dyo.set(KEY_DAILYINFORM, Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{dyo});
        } else {
            DeleteServiceHelper.delete("fatvs_userinformstatus", filter.toArray());
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        // afterShowSlideBill re-runs the one-shot setup so a newly cached parameter object reaches
        // an already open page; sideslippingFlex returns to the home tab.
        if ("afterShowSlideBill".equalsIgnoreCase(key)) {
            initControl(this.getView(), this.getModel());
        } else if ("sideslippingFlex".equalsIgnoreCase(key)) {
            Tab tabInteractionAp = this.getView().getControl(KEY_TABINTERACTION);
            tabInteractionAp.activeTab(tabInteractionArr[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        switch (key) {
            case KEY_CLOSEPAGE:
                // Closing passes this page's form id, fatvs_interaction, to the shared slide-close
                // helper.
                FATVSFormPluginUtil.closeSlideBill(view,"fatvs_interaction");
                break;
            // Both back buttons return to tabhome, index 0 of tabInteractionArr.
            case KEY_BACKHOMEPAGE1:
            case KEY_BACKHOMEPAGE2:
                Tab tabInteractionAp = view.getControl(KEY_TABINTERACTION);
                tabInteractionAp.activeTab(tabInteractionArr[0]);
                break;
            default:
                break;
        }
    }
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        Control ctl = (Control)evt.getSource();
        if (KEY_WARNINGENTRY.equals(ctl.getKey())) {
            List<Integer> newRows = evt.getNewRows();
            // Only the first newly selected row redraws the gauge; an empty selection leaves the
            // last drawn chart as it is.
            if (!newRows.isEmpty()) {
                initGaugeChartAp(this.getView(), this.getModel(), newRows.get(0));
            }
        }
    }
}
