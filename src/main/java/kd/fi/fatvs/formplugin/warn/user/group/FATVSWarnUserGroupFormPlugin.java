/*
 * Fills and checks the warning user group form. When the form opens in edit or view mode, and
 * whenever a row's user changes, it copies the department name and position into each user row.
 * The department and position come from the first job in the user's own entry that is not marked
 * part-time. Saving is blocked when no row has a user. After a successful save the group id goes
 * into the page cache, and on close it is handed back to the list page that opened the form.
 */
package kd.fi.fatvs.formplugin.warn.user.group;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FATVSWarnUserGroupFormPlugin extends
		AbstractFormPlugin {

	// 预警用户信息分录标识
	private static final String KEY_WARNUSERENTRY = "warnuserentry";
	// 用户字段标识
	private static final String KEY_USER = "user";
	// 部门字段标识
	private static final String KEY_DEPARTMENT = "department";
	// 岗位字段标识
	private static final String KEY_POSITION = "position";
	// 页面缓存预警用户组ID
	private static final String PAGE_CACHE_WARN_USER_GROUP_ID = "pageCacheWarnUserGroupId";
	// 自定义形参权限提示
	private static final String CUSTOM_PARAM_PERMISSION_SHOW = "customParamPermissionShow";

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);

		IFormView view = this.getView();
		// 取出自定义形参权限提示，如存在，给出提示
		Object permShow = view.getFormShowParameter().getCustomParam(CUSTOM_PARAM_PERMISSION_SHOW);
		// The list page sets this parameter only when it opens the form read-only, so an edit-mode
		// open shows no message.
		if (permShow != null)
		{
			view.showErrorNotification(permShow.toString());
		}
		// 给部门和岗位字段赋值
		OperationStatus operationStatus = view.getFormShowParameter().getStatus();
		// 当前是修改、查看状态
		if (!OperationStatus.ADDNEW.equals(operationStatus))
		{
			IDataModel model = this.getModel();
			int cnt = model.getEntryRowCount(KEY_WARNUSERENTRY);
			// Rows without a user are skipped, so their department and position stay as stored.
			for (int idx = 0; idx < cnt; idx++)
			{
				// 用户基础资料对象
				DynamicObject userDyo = (DynamicObject) model.getValue(KEY_USER, idx);
				// 空用户行没有部门和岗位
				if (userDyo == null)
				{
					continue;
				}
				// 用户分录信息
				DynamicObjectCollection dptCol = userDyo.getDynamicObjectCollection("entryentity");
				// The first job not marked part-time wins; if every job is part-time, the row's
				// department and position are left unchanged.
				for (DynamicObject dpt : dptCol)
				{
					// 不是兼岗
					if (!dpt.getBoolean("ispartjob"))
					{
						model.setValue(KEY_DEPARTMENT, dpt.getDynamicObject("dpt").getString("name"), idx);
						model.setValue(KEY_POSITION, dpt.getString("position"), idx);
						break;
					}
				}
			}
			// Resets the changed flag so that these display-only fills do not count as edits by
			// the user.
			model.setDataChanged(false);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		// 被修改的key
		String propertyName = e.getProperty().getName();
		// 只修改了一个值，获取到修改的数据信息
		ChangeData changeData = e.getChangeSet()[0];
		// 获取值
		Object newValue = changeData.getNewValue();
		// 获得行索引
		int rowIndex = changeData.getRowIndex();

		// Only the first ChangeData is used, so the row index comes from the first changed row
		// alone.
		IDataModel model = this.getModel();
		// 修改信息分录的用户
		if (KEY_USER.equals(propertyName))
		{
			// 赋值
			if (newValue != null)
			{
				// 用户基础资料对象
				DynamicObject newDyo = (DynamicObject) newValue;
				// 用户分录信息
				DynamicObjectCollection dptCol = newDyo.getDynamicObjectCollection("entryentity");
				// 给部门和岗位字段赋值
				for (DynamicObject dpt : dptCol)
				{
					// 不是兼岗
					if (!dpt.getBoolean("ispartjob"))
					{
						model.setValue(KEY_DEPARTMENT, dpt.getDynamicObject("dpt").getString("name"), rowIndex);
						model.setValue(KEY_POSITION, dpt.getString("position"), rowIndex);
						// Stops at the first job that is not part-time. If the user has only
						// part-time jobs, the department and position are cleared below.
						return;
					}
				}
			}
			// 清空用户或用户只有兼岗时清空部门和岗位
			model.setValue(KEY_DEPARTMENT, null, rowIndex);
			model.setValue(KEY_POSITION, null, rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);

		// 取得按钮信息
		FormOperate formOperate = (FormOperate)args.getSource();
		// 获得按钮key
		String operateKey = formOperate.getOperateKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 按钮：保存
		if ("save".equals(operateKey))
		{
			DynamicObjectCollection userCol = model.getEntryEntity(KEY_WARNUSERENTRY);
			// 当分录行数为空或所有行的用户均为空时
			if (userCol.size() == 0 || checkUserEntry(userCol))
			{
				view.showTipNotification(ResManager.loadKDString("用户信息不能为空。", "FATVSWarnUserGroupFormPlugin_0", "fi-fatvs-formplugin"));
				// Cancelling here stops the save, so afterDoOperation never caches an id for it.
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args)
	{
		super.afterDoOperation(args);

		// 获得按钮key
		String operateKey = args.getOperateKey();

		// 按钮：保存
		if ("save".equals(operateKey) && args.getOperationResult().isSuccess())
		{
			// Caches the saved id as a string; beforeClosed returns it to the list, whose close
			// callback reloads the cards when it is non-empty and not 0.
			this.getView().getPageCache().put(PAGE_CACHE_WARN_USER_GROUP_ID, this.getModel().getValue("id").toString());
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e)
	{
		super.beforeClosed(e);

		// 返回关闭后的数据给调用方
		IFormView view = this.getView();
		// Returns whatever id the last successful save cached; if no save succeeded, nothing was
		// stored under this key.
		view.returnDataToParent(view.getPageCache().get(PAGE_CACHE_WARN_USER_GROUP_ID));
	}

	/**
	 * 检查分录中的用户是否全部为空
	 * @param userCol 预警用户组信息中的预警用户分录集合
	 * @return 用户全部为空返回true，否则false
	 */
	private boolean checkUserEntry(DynamicObjectCollection userCol)
	{
		// Stops at the first filled user; for rows [empty, userA] the second row returns false, so
		// the save goes ahead.
		for (DynamicObject user : userCol)
		{
			if (user.get(KEY_USER) != null)
			{
				return false;
			}
		}
		return true;
	}
}
