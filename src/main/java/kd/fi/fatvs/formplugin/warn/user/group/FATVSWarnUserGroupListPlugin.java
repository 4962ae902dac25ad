/*
 * Runs a two-pane page for warning user groups. A card entry holds one card per group from
 * fatvs_warnusergroup, and a bill list shows the records of the selected card. Searching caches
 * the quick filters as JSON in the page cache. setWarnUserGroupInfo uses them to rebuild the
 * cards, and setRowFirst uses them to re-read a changed group, so both apply the same conditions.
 * Selecting a card refreshes the list, and setFilter narrows it to that card's id. Toolbar
 * operations open the edit form in a new tab, delete a group after confirmation, or switch its
 * enable flag, and the form's close callback triggers a rebuild.
 */
package kd.fi.fatvs.formplugin.warn.user.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.common.utils.SerializationUtil;

public class FATVSWarnUserGroupListPlugin extends
		AbstractListPlugin implements
		SearchClickListener, SelectRowsEventListener, SetFilterListener, HyperLinkClickListener, Consumer<PackageDataEvent>
{

	// 查询界面标识
	private static final String FILTERCONTAINERAP = "filtercontainerap";
	// 卡片信息分录标识
	private static final String KEY_ENTRYENTITY ="entryentity";
	// 卡片查询列表标识
	private static final String BILLLISTAP1 ="billlistap1";

	// 用户组ID分录字段标识
	private static final String KEY_USERGROUPID = "usergroupid";
	// 用户组名称分录字段标识
	private static final String KEY_USERGROUPNAME ="usergroupname";
	// 用户组编码分录字段标识
	private static final String KEY_USERGROUPNUMBER = "usergroupnumber";
	// 用户组是否可用分录字段标识
	private static final String KEY_USERENABLE ="userenable";
	// 部门字段标识
	private static final String KEY_DEPARTMENT = "department";
	// 岗位字段标识
	private static final String KEY_POSITION = "position";
	// 页面列表过滤条件缓存
	private static final String PAGE_CACHE_FAST_QFILTERS = "pageCacheFastQFilters";

	// 关闭回调事件：预警用户组
	private static final String CLOSE_CALLBACK_WARN_USER_GROUP = "closeCallbackWarnUserGroup";
	// 确认回调事件：删除预警用户组
	private static final String CONFIRM_CALLBACK_DELETE_WARN_USER_GROUP = "confirmCallbackDeleteWarnUserGroup";
	// 自定义形参权限提示
	private static final String CUSTOM_PARAM_PERMISSION_SHOW = "customParamPermissionShow";

	/**
	 * Set in initialize and used by every list refresh that follows.
	 */
	private BillList billList;

	@Override
	public void initialize()
	{
		// Registers this plugin for search clicks, card selection and hyperlinks, list filtering
		// and cell packaging; the handlers below depend on these registrations.
		super.initialize();

		// 给查询界面注册字段过滤事件
		FilterContainer fc = this.getControl(FILTERCONTAINERAP);
		// 设置单据标识
		fc.setBillFormId("fatvs_warnusergroup");
		// 注册字段参配过滤事件
		fc.addSearchClickListener(this);
		// 给卡片分录注册行事件
		CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
		// 注册超链接单击事件
		cardEntry.addHyperClickListener(this);
		// 注册选中事件
		cardEntry.addSelectRowsListener(this);
		//获取列表控件
		billList = this.getControl(BILLLISTAP1);
		// 给列表控件注册过滤事件
		this.billList.addSetFilterListener(this);
		// 给列表注册包装数据事件，用于获取用户的部门和岗位字段信息
		billList.addPackageDataListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		// Builds the cards when the page is created, using whatever filters the page cache holds
		// at that time.
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		// 给卡片分录赋值
		this.setWarnUserGroupInfo(view, model);
	}

	@Override
	public void afterBindData(EventObject e)
	{
		// Selects the first card, which is the most recently modified group, so the list starts on
		// it.
		super.afterBindData(e);

		// 取cardentry控件对象
		CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
		// 卡片视图定位到第1行
		cardEntry.selectRows(0);
	}

	@Override
	public void setFilter(SetFilterEvent e)
	{
		super.setFilter(e);
		
		List<QFilter> qFilters = e.getQFilters();
		IDataModel model = this.getModel();
		// The current card row decides the id; selectRowsChange refreshes the list whenever that
		// row changes, which runs this filter again.
		Long userGroupId = (Long)model.getValue(KEY_USERGROUPID, model.getEntryCurrentRowIndex(KEY_ENTRYENTITY));

		// 过滤出当前选中的预警用户组
		qFilters.add(new QFilter("id", QCP.equals, userGroupId));
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent)
	{
		// 超链接单击字段
		String fieldName = hyperLinkClickEvent.getFieldName();

		// 编码
		if (KEY_USERGROUPNUMBER.equals(fieldName))
		{
			// Opens the group in EDIT when the current user passes the permission check for this
			// app, form and permission item, otherwise in VIEW; in VIEW, showWarnUserGroup adds
			// the no-permission message that the form shows after binding.
			IFormView view = this.getView();
			IDataModel model = this.getModel();
			// 打开预警用户组对话框
			this.showWarnUserGroup(
					view,
					(Long)model.getValue(KEY_USERGROUPID, model.getEntryCurrentRowIndex(KEY_ENTRYENTITY)),
					PermissionServiceHelper.checkPermission(
							RequestContext.get().getCurrUserId(),
							"fatvs",
							"fatvs_warnusergourp_list",
							"4715a0df000000ac") ? OperationStatus.EDIT : OperationStatus.VIEW);
		}
	}

	@Override
	public void accept(PackageDataEvent e)
	{
		// 取得包装列信息
		AbstractColumnDesc col = (AbstractColumnDesc)e.getSource();
		// Called for every packaged cell, but only the department and position columns are
		// changed.
		String key = col.getKey();
		// 部门或岗位
		if (KEY_DEPARTMENT.equals(key) || KEY_POSITION.equals(key))
		{
			DynamicObject rowData = e.getRowData();
			// Takes the first property of the row data as the user object and reads that user's
			// job entry.
			DynamicObject userDyo = rowData.getDynamicObject(0);
			DynamicObjectCollection dptCol = userDyo.getDynamicObjectCollection("entryentity");
			// Shows the first job not marked part-time; if all jobs are part-time, no format value
			// is set and the cell keeps its normal value.
			for (DynamicObject dpt : dptCol)
			{
				// 不是兼岗
				if (!dpt.getBoolean("ispartjob"))
				{
					e.setFormatValue(KEY_DEPARTMENT.equals(key) ? dpt.getDynamicObject("dpt").getString("name") : dpt.getString("position"));
					return;
				}
			}
		}
	}

	@Override
	public void click(SearchClickEvent e)
	{
		super.click(e);

		// 取得快速过滤添加条件
		List<QFilter> fastQFilters = e.getFastQFilters();
		// 从过滤控件找到是否可用字段的过滤条件
		QFilter qFilter = e.getQFilter("enable");

		// Only the enable condition is copied into the quick filters here, so it is cached
		// together with the others.
		if (qFilter != null)
		{
			// 查询为空
			if (!"1".equalsIgnoreCase(qFilter.getProperty()) && qFilter.getValue() != null && "EMPTY".equalsIgnoreCase(qFilter.getValue().toString()))
			{
				// When the chosen enable value is EMPTY and the property is not the literal 1, the
				// condition becomes 1!=1, which matches no group, so the rebuild leaves no cards.
				qFilter = QFilter.of("1!=1");
			}
			fastQFilters.add(qFilter);
		}
		IPageCache pageCache = this.getPageCache();
		// 将过滤条件加入缓存
		if (!fastQFilters.isEmpty())
		{
			// Stored as JSON because the page cache holds strings; setWarnUserGroupInfo and
			// setRowFirst read it back.
			pageCache.put(PAGE_CACHE_FAST_QFILTERS, SerializationUtil.toQFilterListJson(fastQFilters));
		}
		else
		{
			pageCache.remove(PAGE_CACHE_FAST_QFILTERS);
		}
		// The steps run in this order because the rebuild reads the cache just written, and the
		// list refresh then filters by the newly selected card.
		this.setWarnUserGroupInfo(this.getView(), this.getModel());
		// 刷新列表数据
		this.billList.refresh();
	}

	@Override
	public void selectRowsChange(SelectRowsEvent evt)
	{
		Control ctl = (Control)evt.getSource();
		// Only selection changes in the card entry reload the list.
		if (KEY_ENTRYENTITY.equals(ctl.getKey()))
		{
			// 刷新列表数据
			this.billList.refresh();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args)
	{
		super.afterDoOperation(args);

		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// 取得按钮key
		String operateKey = args.getOperateKey();

		// 根据不同的按钮逻辑进行处理
		switch (operateKey)
		{
			case "new": // 按钮：新增
				// A new group has no primary key yet, so the form opens in ADDNEW with a null id.
				this.showWarnUserGroup(view, null, OperationStatus.ADDNEW);
				break;
			case "delete": // 按钮：删除
				this.deleteWarnUserGroup(view, model);
				break;
			case "disable": // 按钮：禁用
			case "enable": // 按钮：启用
				// disable passes "0" and enable passes "1"; setRowFirst runs only when the flag
				// really changed and was saved.
				if (this.setEnable(view, model, "disable".equals(operateKey) ? "0" : "1"))
				{
					this.setRowFirst(model);
				}
				break;
			case "refresh": // 按钮：刷新
				// 给卡片分录赋值
				this.setWarnUserGroupInfo(view, model);
				// 刷新列表数据
				this.billList.refresh();
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		super.closedCallBack(closedCallBackEvent);

		String key = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (CLOSE_CALLBACK_WARN_USER_GROUP.equalsIgnoreCase(key))
		{
			// 预警用户组ID
			String idStr = (String)returnData;
			// The form returns its saved id as a string; an empty string or 0 means nothing was
			// saved, and the cards stay as they are.
			if (StringUtils.isNotEmpty(idStr) && !(Long.parseLong(idStr) == 0))
			{
				this.setWarnUserGroupInfo(this.getView(), this.getModel());
				this.billList.refresh();
			}
		}
	}

	/**
	 * 打开预警用户组对话框
	 * @param view 视图
	 * @param id 预警用户组ID
	 * @param operationStatus 操作状态
	 */
	private void showWarnUserGroup(IFormView view, Long id, OperationStatus operationStatus)
	{
		// 构造表单参数
		BaseShowParameter parameter = new BaseShowParameter();
		// 表单标识
		parameter.setFormId("fatvs_warnusergroup");
		// 表单主键
		parameter.setPkId(id);
		// 操作状态
		parameter.setStatus(operationStatus);
		// 只读打开时，提示无修改权限
		if (OperationStatus.VIEW.equals(operationStatus))
		{
			// This text travels as the customParamPermissionShow parameter; the form plugin reads
			// it in afterBindData and shows it as an error notification.
			parameter.setCustomParam(CUSTOM_PARAM_PERMISSION_SHOW, ResManager.loadKDString("无“预警用户组”的“修改”权限，请联系管理员。", "FATVSWarnUserGroupListPlugin_11", "fi-fatvs-formplugin"));
		}
		// 打开模式：新标签页
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 设置关闭回调事件
		parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_WARN_USER_GROUP));
		// 打开卡片
		view.showForm(parameter);
	}

	/**
	 * Runs after the delete operation and checks the current card's group in order: a group is
	 * selected, the group is enabled, and nothing references it. Each failed check shows a tip and
	 * stops. Only when all checks pass does it ask for confirmation, and the actual delete happens
	 * in confirmCallBack.
	 */
	private void deleteWarnUserGroup(IFormView view, IDataModel model)
	{
		// 尝试取出预警用户组ID值，如果值为空，给出提示
		Object id = model.getValue(KEY_USERGROUPID, model.getEntryCurrentRowIndex(KEY_ENTRYENTITY));
		if (id == null)
		{
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FATVSWarnUserGroupListPlugin_10", "fi-fatvs-formplugin"));
			return;
		}
		// 预警用户组对象
		DynamicObject userGroupDyo = BusinessDataServiceHelper.loadSingleFromCache(
				id,
				"fatvs_warnusergroup");
		// 当预警用户组被禁用时，给出提示信息
		if ("0".equals(userGroupDyo.getString("enable")))
		{
			view.showTipNotification(ResManager.loadKDString("数据已经禁用，不能删除。", "FATVSWarnUserGroupListPlugin_9", "fi-fatvs-formplugin"));
			return;
		}
		// 当预警用户组被引用时，给出提示信息
		if (BaseDataRefrenceHelper.isRefrenced("fatvs_warnusergroup", id))
		{
			view.showTipNotification(ResManager.loadKDString("存在引用不允许删除。", "FATVSWarnUserGroupListPlugin_6", "fi-fatvs-formplugin"));
			return;
		}
		// The listener sends the answer to confirmCallBack with this action id.
		view.showConfirm(
				ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？", "FATVSWarnUserGroupListPlugin_7", "fi-fatvs-formplugin"),
				MessageBoxOptions.YesNo,
				ConfirmTypes.Default,
				new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_WARN_USER_GROUP, this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
	{
		super.confirmCallBack(messageBoxClosedEvent);

		// 关闭回调事件
		MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
		String actionId = messageBoxClosedEvent.getCallBackId();

		// 判断是点击了yes按钮
		if (MessageBoxResult.Yes == messageBoxResult)
		{
			IFormView view = this.getView();
			IDataModel model = this.getModel();
			// 预警用户组对象
			int curIdx = model.getEntryCurrentRowIndex(KEY_ENTRYENTITY);
			// Reads the current row again when the answer arrives; deleteWarnUserGroup checked
			// this row's id before asking.
			Object id = model.getValue(KEY_USERGROUPID, curIdx);
			// 删除对话框－确定删除
			if (CONFIRM_CALLBACK_DELETE_WARN_USER_GROUP.equalsIgnoreCase(actionId))
			{
				// Deletes by entity type and id, then removes the card and selects the first card
				// so that the list shows that group.
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fatvs_warnusergroup"), new Object[] {id});
				view.showSuccessNotification(ResManager.loadKDString("删除成功。", "FATVSWarnUserGroupListPlugin_8", "fi-fatvs-formplugin"));
				// 删除当前选中行
				model.deleteEntryRow(KEY_ENTRYENTITY, curIdx);
				// 行指针定位到第一行
				CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
				// 卡片视图定位到第1行
				cardEntry.selectRows(0);
				// 刷新单据列表
				this.billList.refresh();
			}
		}
	}

	/**
	 * 修改用户组启用禁用状态
	 * @param view 视图
	 * @param model 模型
	 * @param enable 可用：1；禁用：0
	 * @return true: 操作成功；false: 操作失败
	 */
	private boolean setEnable(IFormView view, IDataModel model, String enable)
	{
		// 预警用户组对象
		Long userGroupId = (Long)model.getValue(KEY_USERGROUPID, model.getEntryCurrentRowIndex(KEY_ENTRYENTITY));
		// A null or 0 id means no usable card is selected.
		if (userGroupId == null || userGroupId == 0)
		{
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FATVSWarnUserGroupListPlugin_10", "fi-fatvs-formplugin"));
			return false;
		}
		// Loaded with loadSingle rather than from the cache, so the enable value compared below is
		// the stored one.
		DynamicObject userGroupDyo = BusinessDataServiceHelper.loadSingle(
				userGroupId,
				"fatvs_warnusergroup");
		// 当前数据可用状态
		String enableData = userGroupDyo.getString("enable");
		// 提示内容集合
		List<String> resErrList = Arrays.asList(
				ResManager.loadKDString("数据已为禁用状态。", "FATVSWarnUserGroupListPlugin_2", "fi-fatvs-formplugin"),
				ResManager.loadKDString("数据已为可用状态。", "FATVSWarnUserGroupListPlugin_3", "fi-fatvs-formplugin"),
				ResManager.loadKDString("存在引用不允许禁用。", "FATVSWarnUserGroupListPlugin_1", "fi-fatvs-formplugin"),
				ResManager.loadKDString("禁用成功。", "FATVSWarnUserGroupListPlugin_4", "fi-fatvs-formplugin"),
				ResManager.loadKDString("启用成功。", "FATVSWarnUserGroupListPlugin_5", "fi-fatvs-formplugin"));
		// -1 means a change is needed; any other value indexes the message list. For example,
		// disabling an already disabled group (enable "0", stored "0") gives idx 0, already
		// disabled, and enabling an already enabled group gives idx 1.
		int idx = -1;
		// 启用禁用前后状态相同
		if (enableData.equals(enable))
		{
			// 取对应状态的提示信息
			idx = Integer.parseInt(enable);
		}
		// 给出提示信息
		if (idx > -1)
		{
			view.showTipNotification(resErrList.get(idx));
		}
		// 禁用或启用数据
		else
		{
			userGroupDyo.set("enable", enable);
			SaveServiceHelper.update(userGroupDyo);
			// Success messages sit three places later in the list: "0" + 3 = 3 gives disable
			// success, and "1" + 3 = 4 gives enable success.
			view.showSuccessNotification(resErrList.get(Integer.parseInt(enable) + 3));
		}
		// True only when the flag was written, which tells afterDoOperation to run setRowFirst.
		return (idx < 0);
	}

	/**
	 * 给卡片分录赋值
	 * @param view 视图
	 * @param model 模型
	 */
	private void setWarnUserGroupInfo(IFormView view, IDataModel model)
	{
		// 清空预警用户组分录信息
		model.deleteEntryData(KEY_ENTRYENTITY);
		// 取得快速过滤添加条件
		String fastQFiltersJson = this.getPageCache().get(PAGE_CACHE_FAST_QFILTERS);
		// If the cached JSON deserializes to null, the query uses 1=1 and returns every group.
		List<QFilter> fastQFilters = SerializationUtil.fromQFilterListJson(fastQFiltersJson);
		// 查询预警用户组，过滤条件未设置时查询全部
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"FATVSWarnUserGroupListPlugin.setWarnUserGroupInfo",
				"fatvs_warnusergroup",
				"id,name,number,enable,modifytime",
				(fastQFilters != null) ? fastQFilters.toArray(new QFilter[0]) : QFilter.of("1=1").toArray(),
				"modifytime desc");
			DataSet userGroupDataSet = dataSet.distinct().orderBy(new String[] {"modifytime desc"}))
		{
			// The rows are made distinct and then sorted again by modifytime desc, newest first;
			// when nothing matches, the entry stays empty and no card is selected.
			if (!userGroupDataSet.isEmpty())
			{
				// Rows are copied out first because their count is needed to create all card rows
				// in one batch.
				List<Row> userGroupCol = new ArrayList<>(8);
				while (userGroupDataSet.hasNext())
				{
					userGroupCol.add(userGroupDataSet.next());
				}
				// 批量创建指定数量的行
				model.batchCreateNewEntryRow(KEY_ENTRYENTITY, userGroupCol.size());
				// 预警用户组分录集合
				DynamicObjectCollection userEntry = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
				int idx = 0;
				// 给卡片分录赋值
				for (Row userGroup : userGroupCol)
				{
					// The n-th new entry row gets the n-th query row, keeping the newest group
					// first; values are set on the entry objects directly, and updateView then
					// redraws the entry.
					DynamicObject dyo = userEntry.get(idx++);
					dyo.set(KEY_USERGROUPNAME, userGroup.getString("name"));
					dyo.set(KEY_USERGROUPID, userGroup.getLong("id"));
					dyo.set(KEY_USERENABLE, userGroup.getString("enable"));
					dyo.set(KEY_USERGROUPNUMBER, userGroup.getString("number"));
				}
				// 刷新分录数据
				view.updateView(KEY_ENTRYENTITY);
				// 取cardentry控件对象
				CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
				// 卡片视图定位到第1行
				cardEntry.selectRows(0);
			}
		}
	}

	/**
	 * 将当前行移到第一行
	 * @param model 模型
	 */
	private void setRowFirst(IDataModel model)
	{
		// This is the row that was just enabled or disabled; it is removed and may be inserted
		// again at the top.
		int curIdx = model.getEntryCurrentRowIndex(KEY_ENTRYENTITY);
		// 数据的ID值
		Long userGroupId = (Long)model.getValue(KEY_USERGROUPID, curIdx);
		// 删除数据
		model.deleteEntryRow(KEY_ENTRYENTITY, curIdx);
		// 取得快速过滤添加条件
		String fastQFiltersJson = this.getPageCache().get(PAGE_CACHE_FAST_QFILTERS);
		List<QFilter> fastQFilters = StringUtils.isNotEmpty(fastQFiltersJson) ? SerializationUtil.fromQFilterListJson(fastQFiltersJson) : new ArrayList<>(1);
		// Adds an id condition to the cached quick filters, so the group is reloaded only if it
		// still matches the search; with a filter of enable = 1, for example, a group that was
		// just disabled no longer matches and its card disappears.
		fastQFilters.add(new QFilter("id", QCP.equals, userGroupId));
		// 预警用户组对象
		DynamicObject userGroupDyo = BusinessDataServiceHelper.loadSingleFromCache("fatvs_warnusergroup", fastQFilters.toArray(new QFilter[0]));
		// 如果对象存在，给卡片字段赋值
		boolean billListRefresh = true;
		if (userGroupDyo != null)
		{
			// The reloaded group goes in at index 0 with its new enable value, so the changed
			// group moves to the top and becomes the selected card.
			model.createNewEntryRow(KEY_ENTRYENTITY, 0, null);
			// 给卡片分录赋值
			model.setValue(KEY_USERGROUPNAME, userGroupDyo.getString("name"), 0);
			model.setValue(KEY_USERGROUPID, userGroupDyo.getLong("id"), 0);
			model.setValue(KEY_USERENABLE, userGroupDyo.getString("enable"), 0);
			model.setValue(KEY_USERGROUPNUMBER, userGroupDyo.getString("number"), 0);
			// The list refresh below runs only when the group no longer matched and its card was
			// not put back.
			billListRefresh = false;
		}
		// 行指针定位到第一行
		CardEntry cardEntry = this.getControl(KEY_ENTRYENTITY);
		// 卡片视图定位到第1行
		cardEntry.selectRows(0);
		// 对象不存在时
		if (billListRefresh)
		{
			// 刷新单据列表
			this.billList.refresh();
		}
	}
}
