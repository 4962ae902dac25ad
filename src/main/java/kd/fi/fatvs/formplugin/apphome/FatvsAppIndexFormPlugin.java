/*
 * Fills an application home page with figures for either all time or the current month, chosen by
 * a date tab. The figures are processed counts, saved person-days, saved money, unlocked skills,
 * employee count, a top-five office ranking and a top-five employee panel. Selecting a tab drives
 * every calculation. Each cal method builds QFilters from an optional start and the shared now
 * field, then queries fatvs entities through QueryServiceHelper. The efficacy, unlock and employee
 * results are returned to set methods that write labels. calOfficeData and calAssignmentData write
 * their own entry rows, labels, images and progress bars.
 */
package kd.fi.fatvs.formplugin.apphome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 * 应用首页
 * 
 */
public class FatvsAppIndexFormPlugin extends AbstractFormPlugin implements TabSelectListener {

	/**
	 * 当前类名
	 */
	private static final String ALGOKEY_PREFIX = FatvsAppIndexFormPlugin.class.getName();
	/**
	 * 时间范围
	 */
	private static final String TABAP_DATE = "tabap_date";
	/**
	 * 总计
	 */
	private static final String TABAP_TOTAL = "tabap_total";
	/**
	 * 本月
	 */
	private static final String TABAP_MONTH = "tabap_month";
	/**
	 * 管家频道数据
	 */
	private static final String OFFICE_CHART_ENTRY = "office_chart_data";

	/**
	 * Set once when this plugin instance is created and used as the end time for both tabs, so
	 * repeated tab switches on the same instance share one cut-off.
	 */
	private Date now = new Date();

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener tabSelected would never run, and none of the figures below would
		// be filled.
		Tab tabAp = this.getControl(TABAP_DATE);
		tabAp.addTabSelectListener(this);
	}

	/**
	 * 设置数据
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		// Any tab key other than total or month leaves an empty map, a null array and zero, so the
		// set calls below reset the labels to zero while the office and employee panels keep their
		// previous content.
		String tabKey = e.getTabKey();
		Map<String, Object> fatvsEfficacy = new HashMap<>();
		int[] skillUnlock = null;
		int employeeNum = 0;
		if (TABAP_TOTAL.equals(tabKey)) {
			// 总计
			fatvsEfficacy = this.calFatvsEfficacy(null, now);
			skillUnlock = this.calSkillUnlockRatio(null, now);
			employeeNum = this.calEmployeeNum(null, now);
			this.calOfficeData(null, now);
			this.calAssignmentData(null, now);
		} else if (TABAP_MONTH.equals(tabKey)) {
			// 本月
			Date firstMonthDay = DateUtils.getFirstMonthDay(now, 0);
			// The range runs from the month start returned by DateUtils to now, and is passed
			// unchanged to all five calculations.
			fatvsEfficacy = this.calFatvsEfficacy(firstMonthDay, now);
			skillUnlock = this.calSkillUnlockRatio(firstMonthDay, now);
			employeeNum = this.calEmployeeNum(firstMonthDay, now);
			this.calOfficeData(firstMonthDay, now);
			this.calAssignmentData(firstMonthDay, now);
		}
		this.setFatvsEfficacy(fatvsEfficacy);
		this.setSkillUnlockRatio(skillUnlock);
		this.setEmployeeNum(employeeNum);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Tab tabAp = this.getControl(TABAP_DATE);
		// Makes the page open on the all-time range after data binding.
		tabAp.activeTab(TABAP_TOTAL);
	}

	/**
	 * 计算效能
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	private Map<String, Object> calFatvsEfficacy(Date startTime, Date endTime) {
		Map<String, Object> resultMap = new HashMap<String, Object>(4);
		// Runtime rows without an employee are left out of all three sums.
		QFilter qFilter = new QFilter("employee", "!=", 0);
		QFilter dateQFilter = this.getDateQFilter("begintime", startTime, endTime);
		if (dateQFilter != null) {
			qFilter.and(dateQFilter);
		}
		QFilter[] qFilters = new QFilter[] { qFilter };
		String algoKey = ALGOKEY_PREFIX + ".calFatvsEfficacy()";
		String selFields = String.join(",", "totalcount", "peoplework", "savemoney");
		try (DataSet skillRunData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill_runtimedata", selFields,
				qFilters, null)) {
			// Sums every matching row; for example rows (3, 1.5, 100) and (2, 0.5, 50) give 5, 2.0
			// and 150.
			BigDecimal total = new BigDecimal(0);
			BigDecimal peopleWork = new BigDecimal(0);
			BigDecimal saveMoney = new BigDecimal(0);

			for (Row row : skillRunData) {
				total = total.add(new BigDecimal(row.getInteger("totalcount")));
				peopleWork = peopleWork.add(row.getBigDecimal("peoplework"));
				saveMoney = saveMoney.add(row.getBigDecimal("savemoney"));
			}
			resultMap.put("totalcount", total);
			resultMap.put("peoplework", peopleWork);
			resultMap.put("savemoney", saveMoney);
		}
		return resultMap;
	}

	/**
	 * 获取日期过滤条件
	 *
	 * @param propName  时间字段
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	private QFilter getDateQFilter(String propName, Date startTime, Date endTime) {
		// Returns null when both bounds are null, so every caller checks for null before combining
		// it with and.
		QFilter dateFilter = null;
		if (startTime == null && endTime != null) {
			dateFilter = new QFilter(propName, "<=", endTime);
		} else if (startTime != null && endTime == null) {
			dateFilter = new QFilter(propName, ">=", startTime);
		} else if (startTime != null && endTime != null) {
			String exp = String.format("%s >= ? and %s <= ?", propName, propName);
			dateFilter = QFilter.of(exp, new Object[] { startTime, endTime });
		}
		return dateFilter;
	}

	/**
	 * Unlike getDateQFilter, the lower bound is tested on begintime and the upper on endtime. With
	 * both set, a run counts only if it began after the start and ended by the end, so a run
	 * crossing the month start is excluded.
	 */
	private QFilter getRuntimeDateQFilter(Date startTime, Date endTime) {
		QFilter dateFilter = null;
		if (startTime == null && endTime != null) {
			dateFilter = new QFilter("endtime", "<=", endTime);
		} else if (startTime != null && endTime == null) {
			dateFilter = new QFilter("begintime", ">=", startTime);
		} else if (startTime != null && endTime != null) {
			String exp = String.format("%s >= ? and %s <= ?", "begintime", "endtime");
			dateFilter = QFilter.of(exp, new Object[] { startTime, endTime });
		}
		return dateFilter;
	}

	/**
	 * 设置员工人数
	 */
	private void setEmployeeNum(int num) {
		Label data5 = this.getControl("label_eff_data5");
		data5.setText(num + "");
	}

	/**
	 * 计算人数
	 *
	 * @return
	 */
	private int calEmployeeNum(Date startTime, Date endTime) {
		// Only employees whose entrystatus is "1" and whose entrytime falls in the range are
		// counted.
		QFilter filter = new QFilter("entrystatus", "=", "1");
		QFilter dateQFilter = this.getDateQFilter("entrytime", startTime, endTime);
		if (!Objects.isNull(dateQFilter)) {
			filter.and(dateQFilter);
		}
		// Loads the matching ids and counts them in memory.
		DynamicObjectCollection objects = QueryServiceHelper.query("fatvs_employee", "id", filter.toArray());
		return objects.size();
	}

	/**
	 * 解锁技能的比率
	 * @return
	 */
	private int[] calSkillUnlockRatio(Date startTime, Date endTime) {
		// Index 0 holds skills unlocked within the range and index 1 all skills regardless of
		// status or date. For example 3 and 10 are shown as "3" and "/10".
		int[] resultArr = new int[2];
		QFilter dateQFilter = this.getDateQFilter("unlocktime", startTime, endTime);
		QFilter unlockQFilter = new QFilter("unlockstatus", "=", "1");
		List<QFilter> filterList = new ArrayList<>(2);
		if (dateQFilter != null) {
			filterList.add(dateQFilter);
		}
		filterList.add(unlockQFilter);
		String algoKey = ALGOKEY_PREFIX + ".calSkillUnlockRatio()_" + 0;
		try (DataSet skillData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill", "id", null, null);
				DataSet unlockSkillData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill", "id",
						filterList.toArray(new QFilter[filterList.size()]), null)) {
			resultArr[0] = (unlockSkillData.count("id", false));
			resultArr[1] = (skillData.count("id", false));
		}
		return resultArr;
	}

	/**
	 * 设置效能值
	 *
	 * @param fatvsEfficacy
	 */
	private void setFatvsEfficacy(Map<String, Object> fatvsEfficacy) {
		// 效能，包含 累计处理条数、节约人天、节约金额
		Label data1 = this.getControl("label_eff_data1");
		Label unit1 = this.getControl("label_eff_unit1");
		Label data2 = this.getControl("label_eff_data2");
		Label unit2 = this.getControl("label_eff_unit2");
		Label data3 = this.getControl("label_eff_data3");
		Label unit3 = this.getControl("label_eff_unit3");
		// Resets to zeros with default units first, so any value the helper returns blank still
		// shows as zero.
		this.clearFatvsEfficacy(data1, unit1, data2, unit2, data3, unit3);
		if (CollectionUtils.isEmpty(fatvsEfficacy)) {
			return;
		}
		// 累计处理条数
		Object objTotal = fatvsEfficacy.get("totalcount");
		BigDecimal totalCount = Objects.isNull(objTotal) ? BigDecimal.ZERO : (BigDecimal) objTotal;

		// 节约人天
		Object objPeople = fatvsEfficacy.get("peoplework");
		BigDecimal peopleWork = Objects.isNull(objPeople) ? BigDecimal.ZERO : (BigDecimal) objPeople;
		// 节约金额
		Object objMoney = fatvsEfficacy.get("savemoney");
		BigDecimal saveMoney = Objects.isNull(objMoney) ? BigDecimal.ZERO : (BigDecimal) objMoney;

		// convert amount
		String strTotal = AmountHelper.getStrTotal(totalCount, " ");
		// The helper's text is expected to be a value and a unit joined by one space: the first
		// part goes to the data label and the second to the unit label.
		if (StringUtils.isNotBlank(strTotal)) {
			String[] strTotalSp = strTotal.split(" ");
			data1.setText(strTotalSp[0]);
			unit1.setText(strTotalSp[1]);
		}

		String peopleworkStr = AmountHelper.getStrPeopleWork(peopleWork, " ");
		if (StringUtils.isNotBlank(peopleworkStr)) {
			String[] sp = peopleworkStr.split(" ");
			data2.setText(sp[0]);
			unit2.setText(sp[1]);
		}

		String savemoneyStr = AmountHelper.getStrSaveMoney(saveMoney, " ");
		if (StringUtils.isNotBlank(savemoneyStr)) {
			String[] sp = savemoneyStr.split(" ");
			data3.setText(sp[0]);
			unit3.setText(sp[1]);
		}

	}

	/**
	 * 清除效能数据
	 * 
	 * @param data1
	 * @param unit1
	 * @param data2
	 * @param unit2
	 * @param data3
	 * @param unit3
	 */
	private void clearFatvsEfficacy(Label data1, Label unit1, Label data2, Label unit2, Label data3, Label unit3) {
		data1.setText("0");
		unit1.setText(ResManager.loadKDString("条", "FatvsAppIndexFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
		data2.setText("0");
		unit2.setText(ResManager.loadKDString("人天", "FatvsAppIndexFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
		data3.setText("0");
		unit3.setText(ResManager.loadKDString("元", "FatvsAppIndexFormPlugin_4", "fi-fatvs-formplugin", new Object[0]));
	}

	/**
	 * 设置技能解锁率
	 */
	private void setSkillUnlockRatio(int[] skillUnlock) {
		Label data4 = this.getControl("label_eff_data4");
		Label unit4 = this.getControl("label_eff_unit4");
		this.clearSkillUnlockRatio(data4, unit4);
		if (skillUnlock == null || skillUnlock.length == 0) {
			return;
		}
		data4.setText(skillUnlock[0] + "");
		// With no skills at all, the unit label stays blank instead of showing "/0".
		if (skillUnlock[1] != 0) {
			unit4.setText("/" + skillUnlock[1]);
		}
	}

	/**
	 * 清除技能解锁率数据
	 */
	private void clearSkillUnlockRatio(Label data4, Label unit4) {
		data4.setText("0");
		unit4.setText("");
	}

	/**
	 * 计算工单频道数据
	 *
	 */
	private void calAssignmentData(Date startTime, Date endTime) {
		// Only runtime rows with an employee id above zero are ranked.
		QFilter filterEm = new QFilter("employee", ">", 0);
		QFilter dateQFilter = this.getRuntimeDateQFilter(startTime, endTime);
		if (dateQFilter != null) {
			filterEm.and(dateQFilter);
		}
		String algoKey = ALGOKEY_PREFIX + ".calOfficeData()_" + 1;
		// All employees are read without a filter and matched by id in the join below.
		try(DataSet employeeData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_employee", "id employeeid, name, image, usertype", null, null)){
			algoKey = ALGOKEY_PREFIX + ".calAssignmentData_" + 0;
			// Runtime rows are summed per employee and inner-joined with employees, so sums for
			// missing employees drop out. They are then sorted by descending total and cut to five
			// rows.
			try(DataSet skillRunData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill_runtimedata", "employee, totalcount", new QFilter[]{filterEm}, null);
					DataSet runDataGroup = skillRunData.groupBy(new String[] {"employee"}).sum("totalcount").finish();
					DataSet resultSet = runDataGroup.join(employeeData).on("employee", "employeeid")
							.select(new String[] {"totalcount"},  new String[] {"employeeid", "name", "image", "usertype"}).finish()
							.orderBy(new String[] {"totalcount desc"}).top(5)){
				// i is the slot suffix 0 to 4 of the name, image, progress bar, data and panel
				// controls. It advances only for rows that are rendered.
				int i = 0;
				String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
				BigDecimal max = BigDecimal.ZERO;
				for (Row row : resultSet) {
					String name = row.getString("name");
					Label employeename = this.getControl("employeename" + i);
					employeename.setText(name);
					Image imageCon = this.getControl("employeeimage" + i);
					String usertype = row.getString("usertype");
					String image = row.getString("image");
					if (!StringUtils.isEmpty(image)) {
						// For usertype "0", the image path is rebased onto the tenant domain URL
						// from "/images" onward. If that segment is absent, indexOf gives -1, so
						// max keeps the whole path.
						if ("0".equals(usertype)) {
							image = webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
						} else if (!image.startsWith("http")) {
							image = UrlService.getImageFullUrl(image);
						}
					}
					imageCon.setUrl(image);
					BigDecimal totalcount = row.getBigDecimal("totalcount");
					// A row with a null total is skipped after its name and image are written.
					// Because i does not advance, the next row overwrites that slot.
					if (Objects.isNull(totalcount)) {
						continue;
					}
					// The rows are ordered descending, so the first rendered total is the largest
					// and becomes the 100 percent reference for the bars that follow.
					if (i == 0) {
						max = totalcount;
					}
					this.setProcessBar(i, max, totalcount);
					this.setEmployeeData(i, totalcount);
					this.getView().setVisible(Boolean.TRUE, new String[] { "assignmentfle" + i });
					i++;
				}
				// 对于工单和员工数量不足时隐藏剩下的框
				if(i < 5){
					for(int j = 4; j >= i; j--){
						this.getView().setVisible(Boolean.FALSE, new String[] { "assignmentfle" + j });
					}
				}
			}
		}
	}

	/**
	 * 设置顺位进度条
	 */
	private void setProcessBar(int i, BigDecimal max, BigDecimal totalcount) {
		ProgressBar bar = this.getControl("eprogressbarap" + i);
		// The first bar, or any bar when the maximum is not positive, is shown full.
		if (i != 0 && max.compareTo(BigDecimal.ZERO) > 0) {
			if (totalcount.compareTo(BigDecimal.ZERO) <= 0) {
				bar.setPercent(0);
				return;
			}
			// The percent is rounded up to four decimals and then truncated by intValue. For
			// example 50 of 200 gives 25, and 1 of 300 gives 0.3334, which becomes 0 and is raised
			// to 1 so that a positive count still shows a sliver.
			BigDecimal divide = totalcount.multiply(new BigDecimal(100)).divide(max, 4, RoundingMode.UP);
			int value = divide.intValue();
			if (value < 1) {
				bar.setPercent(1);
			} else {
				bar.setPercent(value);
			}
		} else {
			bar.setPercent(100);
		}
	}

	/**
	 * 设置员工效能数据
	 * 
	 * @param i
	 * @param totalCount
	 */
	private void setEmployeeData(int i, BigDecimal totalCount) {
		String strTotal = AmountHelper.getStrTotal(totalCount, " ");
		// A blank helper result falls back to the localized count format filled with "0 ".
		if (StringUtils.isNotBlank(strTotal)) {
			this.getModel().setValue("emdata" + i, strTotal);
		} else {
			this.getModel().setValue("emdata" + i,
					String.format(ResManager.loadKDString("%s条", "FatvsAppIndexFormPlugin_8", "fi-fatvs-formplugin",
							new Object[0]), "0 "));
		}
	}

	/**
	 * 计算管家频道数据
	 *
	 * @param startTime
	 * @param endTime
	 */
	private void calOfficeData(Date startTime, Date endTime) {
		// The ranking entry is cleared before being rebuilt, so results from the previous tab do
		// not remain.
		this.getModel().deleteEntryData(OFFICE_CHART_ENTRY);
		IDataModel model = this.getModel();
		// 计算技能条数
		QFilter unlockFil = new QFilter("unlockstatus", "=", "1");
		QFilter unlockTimeQFilter = this.getDateQFilter("unlocktime", startTime, endTime);
		if (unlockTimeQFilter != null) {
			unlockFil.and(unlockTimeQFilter);
		}

		// 提供money赛选
		QFilter filterEm = new QFilter("employee", "!=", 0);
		QFilter dateQFilter = this.getRuntimeDateQFilter(startTime, endTime);
		if (dateQFilter != null) {
			filterEm.and(dateQFilter);
		}
		
		String algoKey = ALGOKEY_PREFIX + ".calOfficeData()_" + 0;
		// Every office is left-joined with its unlocked skills, so an office without one keeps a
		// row whose null skillid counts as 0. The offices are then left-joined with summed
		// savemoney, ordered by skill count and then money, both descending, and cut to five. For
		// example an office with 2 skills and no runs gives skillcount 2 and a null savemoney.
		try(DataSet officeData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_office", "id", null, null);
				DataSet skillData = QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calOfficeData()_" + 1, "fatvs_skill", "id skillid, office", new QFilter[]{unlockFil}, null);
				DataSet offSkiData = officeData.leftJoin(skillData).on("id", "office").select(new String[] {"id"},  new String[] {"skillid"}).finish()
						.addField("case when skillid is null then 0 else 1 end", "skillcount").groupBy(new String[] {"id"}).sum("skillcount").finish();
				DataSet skillRunData = QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calOfficeData()_" + 2,
						"fatvs_skill_runtimedata", "office, savemoney", new QFilter[] { filterEm }, null);
				DataSet runDataGroup = skillRunData.groupBy(new String[] {"office"}).sum("savemoney").finish();
				DataSet resultSet = offSkiData.leftJoin(runDataGroup).on("id", "office")
						.select(new String[] {"id", "skillcount"},  new String[] {"savemoney"}).finish()
						.orderBy(new String[] {"skillcount desc", "savemoney desc"}).top(5)){
			EntryProp property = (EntryProp) model.getProperty(OFFICE_CHART_ENTRY);
			DynamicObjectType dynObjType = property.getDynamicCollectionItemPropertyType();
			List<DynamicObject> dynObjs = new ArrayList<>(10);
			int i = 1;
			// Five blank rows are created up front, and rows beyond the result count stay blank.
			this.getModel().batchCreateNewEntryRow(OFFICE_CHART_ENTRY, 5);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(OFFICE_CHART_ENTRY);
			for(Row row : resultSet) {
				// The rank is 1-based while the entry index is 0-based.
				DynamicObject dynObj = entryEntity.get(i - 1);
				dynObj.set("prop_rank", i);
				dynObj.set("prop_office_id", row.getLong("id"));
				dynObj.set("prop_skillcount", row.getInteger("skillcount"));
				// Offices without runs carry a null savemoney. A blank helper result falls back to
				// the localized amount format filled with "0 ".
				String strSaveMoney = AmountHelper.getStrSaveMoney(row.getBigDecimal("savemoney"), " ");
				if (StringUtils.isBlank(strSaveMoney)) {
					dynObj.set("text_amount", String.format(ResManager.loadKDString("%s元",
							"FatvsAppIndexFormPlugin_9", "fi-fatvs-formplugin", new Object[0]), "0 "));
				} else {
					dynObj.set("text_amount", strSaveMoney);
				}
				dynObjs.add(dynObj);
				i++;
			}
			if (!dynObjs.isEmpty()) {
				// Referenced data of the filled rows is loaded for display, and the entry grid is
				// refreshed only when at least one row was filled.
				BusinessDataServiceHelper.loadRefence(dynObjs.toArray(), dynObjType);
				this.getView().updateView(OFFICE_CHART_ENTRY);
			}
		}
	}
}
