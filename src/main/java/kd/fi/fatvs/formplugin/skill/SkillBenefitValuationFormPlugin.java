/*
 * Lets a user pick skills in the list control and a date range, then start re-estimation of their
 * runtime data. A click on btnsave validates the selection and the range, normalizes the two dates
 * and checks the skills against the IDs that a running estimation stored under "skill_benefit" in
 * FatvsDistributeCache, then asks for confirmation. The chosen numbers and dates pass through the
 * page cache to confirmCallBack. On Yes, it opens the modal form "fatvs_estimating" with them as
 * custom parameters and then clears those cache entries.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.util.CollectionUtils;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 *  类描述：技能池-效益估算表单插件
 *
 */
public class SkillBenefitValuationFormPlugin extends AbstractFormPlugin {

    /**
     * Callback ID that links the confirmation shown in click to the handling in confirmCallBack.
     */
    private static final String CONFIRM_CALLBACK_OK = "benefitValuation";
    private static final String CACHE_KEY = "numberKey";
    private static final String CACHE_KEY_BEGIN = "begintime";
    private static final String CACHE_KEY_END = "endtime";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnsave");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(key.equals("btnsave")) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection rowCollection = billList.getSelectedRows();
            // With nothing selected, the user gets a tip and no confirmation is shown.
            if (rowCollection.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行重算的技能。", "SkillBenefitValuationFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
                return;
            }
            Object begintime = this.getModel().getValue("begintime");
            Object  endtime = this.getModel().getValue("endtime");
            if(Objects.isNull(begintime) || Objects.isNull(endtime)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据日期范围。", "SkillBenefitValuationFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
                return;
            }
            Date btime = (Date) begintime, etime = (Date) endtime;
            // Ranges that cross a year boundary are refused, such as a December start with a
            // January end.
            if(!DateUtils.isSameYear(btime, etime)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择数据日期范围不能跨年。", "SkillBenefitValuationFormPlugin_4", "fi-fatvs-formplugin", new Object[0]));
                return;
            }
            // The begin date is passed through DateUtils.getDataFormat with true and the end date
            // with false before both are cached.
            btime = DateUtils.getDataFormat(btime, true);
            etime = DateUtils.getDataFormat(etime, false);
            IPageCache pageCache = this.getView().getPageCache();
            // Stored as JSON strings because page cache values are strings; confirmCallBack reads
            // them back.
            pageCache.put(CACHE_KEY_BEGIN, SerializationUtils.toJsonString(btime));
            pageCache.put(CACHE_KEY_END, SerializationUtils.toJsonString(etime));
            Set<String> numbers = new HashSet<>(8);
            StringBuilder names = new StringBuilder();
            // IDs of the skills being re-estimated, written by the estimating process and removed
            // when it ends; a blank value means none.
            String primaryKeyStr = FatvsDistributeCache.get("skill_benefit");
            Set<Object> primaryKeySet = new HashSet<>();
            if (StringUtils.isNotBlank(primaryKeyStr)) {
                primaryKeySet = SerializationUtils.fromJsonString(primaryKeyStr, Set.class);
            }

            for (ListSelectedRow row : rowCollection) {
                Object primaryKeyValue = row.getPrimaryKeyValue(); //主键
                String name = row.getName();
                names.append(name).append(',');
                String number = row.getNumber();
                numbers.add(number);
                // The first busy skill aborts the whole request and names that skill in the tip;
                // in that case the numbers are not cached.
                if (CollectionUtils.isNotEmpty(primaryKeySet) && primaryKeySet.contains(primaryKeyValue)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("所选技能%s有正在进行重新效益估算任务。", "SkillBenefitValuationFormPlugin_3", "fi-fatvs-formplugin", new Object[0]), name));
                    return;
                }
            }

            pageCache.put(CACHE_KEY, SerializationUtils.toJsonString(numbers));
            // The trailing comma is cut from names, so "A,B," becomes "A,B"; at least one row is
            // selected, so names is never empty here.
            this.getView().showConfirm(String.format(ResManager.loadKDString("所选技能%s将按最新的效益估算配置重新计算所选数据日期范围的运行数据，且无法撤回，是否确认重新估算？", "SkillBenefitValuationFormPlugin_0", "fi-fatvs-formplugin", new Object[0]), names.substring(0, names.length() - 1)),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALLBACK_OK, this));

        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on this form's own callback proceeds; after a No, the cached values stay
        // until the next click overwrites them.
        if (MessageBoxResult.Yes == messageBoxResult && CONFIRM_CALLBACK_OK.equalsIgnoreCase(actionId)) {
            IPageCache pageCache = this.getView().getPageCache();
            String numbers = pageCache.get(CACHE_KEY);
            String begintime = pageCache.get(CACHE_KEY_BEGIN);
            String endtime = pageCache.get(CACHE_KEY_END);
            // The values are passed on still as JSON strings, so the opened form has to parse
            // them.
            this.showExec(numbers, begintime, endtime);
            // Cleared after the form opens so that a later callback cannot reuse a stale
            // selection.
            pageCache.remove(CACHE_KEY);
            pageCache.remove(CACHE_KEY_BEGIN);
            pageCache.remove(CACHE_KEY_END);
        }
    }

    /**
     * 展示任务执行信息
     * @param numbers 所选技能编码
     * @param begintime 开始时间
     * @param endtime 结束时间
     */
    private void showExec(String numbers, String begintime , String endtime){
        FormShowParameter param = new FormShowParameter();
        // Opened modally on top of this list form.
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fatvs_estimating");
        param.setCustomParam("numbers", numbers);
        param.setCustomParam("begintime", begintime);
        param.setCustomParam("endtime", endtime);
        this.getView().showForm(param);
    }

}
