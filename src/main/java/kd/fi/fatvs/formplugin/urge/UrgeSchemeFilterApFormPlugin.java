/*
 * Drives the two filter grids of the urge scheme form. The base filter is built from the selected
 * urge business object's metadata, and the extended filter from the cached entity type with
 * extended properties. afterBindData rebuilds both grids and restores conditions stored as JSON in
 * baseconjson_tag and extconjson_tag, and beforeDoOperation writes them back on save. Changing the
 * object asks for confirmation when an old value existed; the old id is kept in the page cache so
 * that confirmCallBack can restore it on cancel, or clear and rebuild both grids on OK.
 */
package kd.fi.fatvs.formplugin.urge;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.urge.dto.UrgeEntityTypeDto;
import kd.fi.fatvs.business.urge.helper.UrgeBizObjExtPropHelper;
import kd.fi.fatvs.common.enums.UrgeConditionEnum;

/**
 * @ClassNam UrgeSchemeFilterApFormPlugin
 * @Description 事件规则配置-基础筛选条件设置表单控件插件
 */
public class UrgeSchemeFilterApFormPlugin extends AbstractFormPlugin {

	private static Log log = LogFactory.getLog(UrgeSchemeFilterApFormPlugin.class);

	/**
	 * Page cache key that carries the previous urge object id from propertyChanged to
	 * confirmCallBack.
	 */
	private static final String CACHE_URGEENTITYOBJ_ID_OLD = "cache_urgeentityobj_id_old";
	private static final String OP_SAVE = "save";
	/**
	 * Assigned in initialize and used by every later handler, so initialize must run first.
	 */
	private IDataModel model;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "tbmain" });
	}

	/**
	 * 
	 * @Description 初始化，设置扩展过滤条件控件的业务对象
	 */
	@Override
	public void initialize() {
		super.initialize();

		model = this.getModel();
		// The extended grid gets its entity number and main entity type only when data is loaded,
		// an object is selected and the cached type is found.
		if (model.isDataLoaded()) {
			DynamicObject urgeEntityObj = (DynamicObject) model.getValue("urgeentityobj");
			if (urgeEntityObj != null) {
				//构建扩展业务对象过滤条件
				String entityNumber = urgeEntityObj.getString("number");
				UrgeEntityTypeDto entityTypeDto = UrgeBizObjExtPropHelper
						.getEntityTypeWithExtPropsFromCache(entityNumber);
				if (entityTypeDto != null) {
					FilterGrid fg = this.<FilterGrid>getControl("extfilterap");
					fg.setEntityNumber(entityNumber);
					fg.setMainEntityType(entityTypeDto.getMainEntityType());
				}
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String itemKey = evt.getItemKey();
		// Only the save toolbar item is checked. In FILTER condition mode, a base filter with no
		// rows cancels the click and shows a tip.
		if ("bar_save".equals(itemKey)) {
			Object conType = model.getValue("conditiontype");
			UrgeConditionEnum urgeCondition = UrgeConditionEnum.getUrgeConditionByValue(conType.toString());
			// 校验：按条件方式添加时，基础筛选条件不能为空
			if (UrgeConditionEnum.FILTER == urgeCondition) {
				FilterGrid fg = this.<FilterGrid>getControl("basefilterap");
				FilterCondition fc = fg.getFilterGridState().getFilterCondition();
				if (fc.getFilterRow().size() < 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请设置方案执行的基础条件。",
							"UrgeSchemeFilterApFormPlugin_1", "fi-fatvs-formplugin"));
					evt.setCancel(true);
				}
			}
		}
	}

	/**
	 * 加载业务对象数据，绑定基础过滤条件控制
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		DynamicObject urgeEntityObj = (DynamicObject) model.getValue("urgeentityobj");
		if (urgeEntityObj != null) {
			//构建缺省基础过滤条件
			String entityNumber = urgeEntityObj.getString("number");
			FilterGrid fg = buildFilterAp("basefilterap", entityNumber);
			//设置条件信息
			String baseConJson = (String) model.getValue("baseconjson_tag");
			if (StringUtils.isNotEmpty(baseConJson)) {
				FilterCondition fc = SerializationUtils.fromJsonString(baseConJson, FilterCondition.class);
				fg.SetValue(fc);
			}
			
			//构建扩展业务对象过滤条件
			FilterGrid fgExt = this.buildExtFilterAp("extfilterap", entityNumber);
			String extConJson = (String) model.getValue("extconjson_tag");
			// fgExt is null when no cached extended type exists; buildExtFilterAp has then already
			// cleared that grid and its tag.
			if (fgExt != null && StringUtils.isNotEmpty(extConJson)) {
				FilterCondition fcExt = SerializationUtils.fromJsonString(extConJson, FilterCondition.class);
				fgExt.SetValue(fcExt);
			}	
		} else {
			// 未选择催办业务对象时，清空基础及扩展过滤条件
			this.clearFilterAp("basefilterap", "baseconjson_tag");
			this.clearFilterAp("extfilterap", "extconjson_tag");
		}
	}
	
	/**
	 * 
	 * @Description 清空控件数据
	 */
	private void clearFilterAp(String filterApKey, String filterFieldKey) {
		FilterGrid fg = this.<FilterGrid>getControl(filterApKey);
		// Clearing resets the entity number, sets an empty condition, empties the column list the
		// grid returns, blanks the JSON tag and then refreshes the control.
		fg.setEntityNumber("");
		fg.SetValue(new FilterCondition());
		List<Map<String, Object>> filterColumns = fg.getFilterColumns();
		filterColumns.clear();
		model.setValue(filterFieldKey, "");
		this.getView().updateView(filterApKey);
	}

	/**
	 * 
	 * @Description 绑定基础过滤条件控件数据
	 */
	private FilterGrid buildFilterAp(String filterApKey, String entityNumber) {
		// The base grid's columns come from the plain entity metadata, not from the extended type.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		EntityTypeUtil etu = new EntityTypeUtil();
		List<Map<String, Object>> filterColumns = etu.getFilterColumns(entityType);

		FilterGrid fg = this.<FilterGrid>getControl(filterApKey);
		fg.setEntityNumber(entityNumber);
		fg.setFilterColumns(filterColumns);

		this.getView().updateView(filterApKey);

		return fg;
	}
	
	/**
	 * 
	 * @Description 扩展过滤条件
	 */
	private FilterGrid buildExtFilterAp(String filterApKey, String entityNumber) {
		UrgeEntityTypeDto entityTypDto = UrgeBizObjExtPropHelper.getEntityTypeWithExtPropsFromCache(entityNumber);
		if (entityTypDto != null) {
			FilterGrid fg = this.<FilterGrid>getControl(filterApKey);
			fg.setEntityNumber(entityNumber);
			fg.setMainEntityType(entityTypDto.getMainEntityType());
			fg.setFilterColumns(entityTypDto.getFilterColumns());
			this.getView().updateView(filterApKey);
			
			return fg;
		}
		// Clears extfilterap and its tag whatever key was passed; the only key callers pass is
		// extfilterap.
		this.clearFilterAp("extfilterap", "extconjson_tag");
		return null;
	}

	/**
	 * 属性变化监听事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propName = e.getProperty().getName();
		// Only the first entry of the change set is read.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		if ("urgeentityobj".equals(propName)) {
			urgeBizObjChanged(newValue, oldValue);
		}
	}

	/**
	 * 催办业务对象字段属性值发生变化时触发，有原值时先给出确认提示，否则直接构造筛选条件
	 * 
	 * @param newValue 新的催办业务对象
	 * @param oldValue 原催办业务对象
	 */
	private void urgeBizObjChanged(Object newValue, Object oldValue) {
		DynamicObject urgeEntityObjNew = (DynamicObject) newValue;
		String entityNumber = newValue == null ? null : urgeEntityObjNew.getString("number");

		// With a previous value, the grids are not rebuilt here but only after the user confirms.
		// With no previous value, both grids are rebuilt at once from the new object.
		if (oldValue != null) {
			// 缓存原值
			this.getPageCache().put(CACHE_URGEENTITYOBJ_ID_OLD, ((DynamicObject) oldValue).getString("id"));
			// 询问是否修改催办业务对象(提示：修改后将会清空已设置的基础条件及内容)
			this.getView().showConfirm(
					ResManager.loadKDString("修改催办业务对象，将清空基础条件、扩展属性条件、催办对象、标题区及内容区，确定要修改吗？",
							"UrgeSchemeFilterApFormPlugin_0", "fi-fatvs-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callback_urgebizobj"));
		} else {
			// 实体变更后需要重新构造基础筛选、扩展筛选的筛选grid
			this.buildFilterAp("basefilterap", entityNumber);
			this.buildExtFilterAp("extfilterap", entityNumber);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);

		String callBackId = event.getCallBackId();
		if ("callback_urgebizobj".equals(callBackId)) {
			// On confirmation, both grids and tags are cleared first, and the grids are then
			// rebuilt from the value now in the model.
			if (MessageBoxResult.Yes == event.getResult()) {
				this.clearFilterAp("basefilterap", "baseconjson_tag");
				this.clearFilterAp("extfilterap", "extconjson_tag");

				DynamicObject urgeEntityObj = (DynamicObject) model.getValue("urgeentityobj");
				if (urgeEntityObj != null) {
					String entityNumber = urgeEntityObj.getString("number");
					this.buildFilterAp("basefilterap", entityNumber);
					this.buildExtFilterAp("extfilterap", entityNumber);
				}
			} else {
				// 取消时将原值重新赋值
				model.beginInit();
				model.setValue("urgeentityobj", this.getPageCache().get(CACHE_URGEENTITYOBJ_ID_OLD));
				model.endInit();
				this.getView().updateView("urgeentityobj");
			}
		}
	}

	/**
	 * 单据操作前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		// 保存动作时，记录基础条件及扩展过滤条件
		if (OP_SAVE.equals(operate.getOperateKey())) {
			FilterGrid fg = this.<FilterGrid>getControl("basefilterap");
			FilterCondition fc = fg.getFilterGridState().getFilterCondition();
			model.setValue("baseconjson_tag", SerializationUtils.toJsonString(fc));
			
			FilterGrid fgExt = this.<FilterGrid>getControl("extfilterap");
			FilterCondition fcExt = fgExt.getFilterGridState().getFilterCondition();
			model.setValue("extconjson_tag", SerializationUtils.toJsonString(fcExt));
		}
	}
}
