/*
 * Backs the edit form of an urge scheme: the user picks a business entity, a schedule, a
 * condition, recipients, a message channel and message text. It also validates the scheme before
 * save. afterBindData and propertyChanged both go through the same helpers, so a loaded record and
 * a freshly edited one get the same required flags, combo items and visibility. These helpers are
 * setTimeFieldMustInput, setConFieldMustInput, setNoticePersonFieldMustInput, setViewByUrgeObj and
 * setPublicAccount. Message text is edited in a modal form whose returned tag list comes back
 * through closedCallBack. setContentTagValue then stores that list as JSON in contentjson_tag and
 * renders it into messagecontent. On save, beforeDoOperation checks the handle URLs and whether
 * the referenced entity and channel still exist.
 */
package kd.fi.fatvs.formplugin.urge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fatvs.business.urge.helper.FATVSMultiLangHelper;
import kd.fi.fatvs.business.urge.helper.UrgeSchemeDataHelper;
import kd.fi.fatvs.common.enums.UrgeConditionEnum;
import kd.fi.fatvs.common.enums.UrgeRepeatModelEnum;
import kd.fi.fatvs.common.enums.UrgeUserEnum;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * 催办方案表单插件
 *
 */
public class UrgeSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * 确认框回调id
	 */
	private static final String CALLBACKID_URGEBIZOBJ = "callback_urgebizobj";
	/**
	 * 基本信息页签标识
	 */
	private static final String TAB_BASECON = "basecontab";
	/**
	 * combo标志
	 */
	private static final String VALUE_EVERYDAY = ",32,";

	/**
	 * 帮助图标关键字
	 */
	private static final String KEY_HELP_ICON = "vectorap";

	/**
	 * 帮助标签关键字
	 */
	private static final String KEY_HELP_LABEL = "explainlap";
	/**
	 * 帮助页面名称
	 */
	private static final String FORM_VIEW_DETAIL = "fatvs_urge_helpdetail";

	/**
	 * Shared parser for Quartz cron syntax. checkCron uses it to reject malformed expressions
	 * before a Quartz trigger is built from them.
	 */
	private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

	@Override
	public void initialize() {
		super.initialize();
		// The help icon and label open the help form, and messagecontent opens the content editor;
		// click has no branch for msgchannel.
		addClickListeners(KEY_HELP_ICON, KEY_HELP_LABEL, "messagecontent", "msgchannel");
		BasedataEdit employee = this.getControl("fatvsemployee");
		// Both F7 pickers route to beforeF7Select, which narrows their lists by the control key.
		employee.addBeforeF7SelectListener(this);
		BasedataEdit msgChannel = this.getControl("msgchannel");
		msgChannel.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = getView();
		IDataModel model = getModel();
		OperationStatus opStatus = view.getFormShowParameter().getStatus();
		boolean preset;
		if (OperationStatus.EDIT.equals(opStatus)) {
			// Only an existing record in EDIT status locks its number; a new record keeps it
			// editable.
			view.setEnable(Boolean.FALSE, "number");// 编码控件不可编辑
			preset = (boolean) model.getValue("preset");
			// Preset schemes keep their business object, condition and execution settings
			// read-only; other schemes leave these editable.
			view.setEnable(!preset, "urgeentityobj", "conditionpanel", "executepanel");
		}
		// Replays the stored repeat mode, condition type and recipient type through the same
		// helpers propertyChanged uses, so required flags match the saved values on open.
		Object repeatModel = model.getValue("timerepeatmodel");
		if (repeatModel != null) {
			setTimeFieldMustInput(repeatModel.toString());
		}

		Object conType = model.getValue("conditiontype");
		if (conType != null) {
			setConFieldMustInput(conType.toString());
		}

		Object noticePersonType = model.getValue("urgeusertype");
		if (noticePersonType != null) {
			setNoticePersonFieldMustInput(noticePersonType.toString());
		}
		//设置控件显示
		DynamicObject urgeEntityObj = (DynamicObject) model.getValue("urgeentityobj");
		// Rebuilds the urgeobjvalue combo from the stored entity, because combo items are not part
		// of the saved data.
		setViewByUrgeObj(urgeEntityObj);
		// 拼接内容
		String contentjson_tag = (String) model.getValue("contentjson_tag");
		if (StringUtils.isNotBlank(contentjson_tag)) {
			// messagecontent is regenerated from the stored tag JSON rather than shown as saved,
			// so both fields stay consistent.
			List<Map<String, String>> maps = SerializationUtils.fromJsonString(contentjson_tag, List.class);
			setContentTagValue(maps);
		}
		Object value = model.getValue("msgchannel");
		// isChange is false here, so binding never clears a saved public account even when the
		// channel no longer qualifies.
		setPublicAccount(value, false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		BasedataEdit edit = (BasedataEdit) event.getSource();
		String key = edit.getKey();

		ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
		// Filters are appended to the picker's existing list filter, not replacing it.
		List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
		if ("fatvsemployee".equals(key)) {
			qFilters.add(new QFilter("entrystatus", "=", "1"));// 只取在职
		} else if ("msgchannel".equals(key)) {
			qFilters.add(new QFilter("enable", "=", "1"));// 只取启用
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		IFormView view = getView();
		if (KEY_HELP_ICON.equals(key) || KEY_HELP_LABEL.equals(key)) {

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(FORM_VIEW_DETAIL);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(formShowParameter);
		} else if ("messagecontent".equals(key)) {
			//显示消息内容编辑页面
			showContentView();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (e.getResult() == MessageBoxResult.Yes) {
			String callBackId = e.getCallBackId();
			// Only a Yes on the business-object confirmation clears the dependent fields; any
			// other answer keeps the current data.
			if (CALLBACKID_URGEBIZOBJ.equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
				//催办业务对象换了。相关的字段置空。相应的combo设置
				changUrgeBizObj(false);
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry is read, so this handler assumes single-row changes on
		// header fields.
		Object newValue = valueSet[0].getNewValue();
		Object hisValue = valueSet[0].getOldValue();
		if ("day".equals(propName)) {//月的时候有特殊处理，所有天时数据要特殊处理
			if (newValue == null) {
				return;
			}
			// The contains check is a substring test on the multi-select text, which is stored as
			// comma-wrapped codes such as ",32,5,".
			if (!newValue.toString().contains("32")) {
				return;
			}
			//计算其值。看所有天时数据是否只有1天
			HashSet<String> newValueSet = UrgeSchemeDataHelper.getMulComboValueSet(newValue.toString());
			//当天的时候，不处理
			if (newValueSet == null || newValueSet.size() < 2) {
				// With fewer than two selected entries there is no conflict between VALUE_EVERYDAY
				// and specific days, so the value is left alone.
				return;
			}
			//把所有天时选择去掉
			if (hisValue == null) {
				// With no old value, VALUE_EVERYDAY wins, and the newly mixed specific days are
				// dropped.
				model.setValue("day", VALUE_EVERYDAY);
				return;
			}
			String hisValueStr = hisValue.toString();
			// If the old value already had VALUE_EVERYDAY, the user just added a specific day. For
			// example, ",32," becoming ",32,5," has ",32," replaced by "," to give ",5,".
			// Otherwise the user just picked everyday, and the value collapses to ",32,". If this
			// reset fires the handler again, the new value has one entry or lacks "32", so it
			// returns without looping.
			if (hisValueStr.contains("32")) {// 如果之前已选所有天时
				model.setValue("day", newValue.toString().replaceAll(VALUE_EVERYDAY, ","));
			} else {
				//重新设置所有天数
				model.setValue("day", VALUE_EVERYDAY);
			}
		} else if ("timerepeatmodel".equals(propName)) {
			//设置相应的需要的必录
			if (newValue == null) {
				return;
			}
			setTimeFieldMustInput(newValue.toString());
		} else if ("conditiontype".equals(propName)) {
			if (newValue == null) {
				return;
			}
			setConFieldMustInput(newValue.toString());
		} else if ("urgeusertype".equals(propName)) {
			if (newValue == null) {
				return;
			}
			setNoticePersonFieldMustInput(newValue.toString());
		} else if ("cronvalue".equals(propName)) {
			if (newValue == null) {
				return;
			}
			if (!checkCron(newValue.toString())) {
				// An invalid expression is wiped so it cannot be saved; checkCron has already
				// shown the reason.
				model.setValue("cronvalue", null);
			}
		} else if ("urgeentityobj".equals(propName)) {
			//生成Combo需要的数据
			if (hisValue == null) {
				// Only the first choice of an object builds the combo without clearing data;
				// switching between two objects does nothing in this handler.
				changUrgeBizObj(true);
			}
		} else if ("whethermerge".equals(propName)) {
			// 是否合并发送消息变更时联动清空之前的消息内容
			setContentNull();
		} else if ("msgchannel".equals(propName)) {
			setPublicAccount(newValue, true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		IDataModel model = getModel();
		IFormView view = getView();
		if ("save".equals(operateKey)) {
			// URL failures return at once, but the entity and channel checks below run one after
			// another and may each show a tip and cancel.
			boolean pcUrlValid = checkPcUrlValid();
			if (!pcUrlValid) {
				args.setCancel(true);
				return;
			}
			boolean mobileUrlValid = checkMobileUrlValid();
			if (!mobileUrlValid) {
				args.setCancel(true);
				return;
			}
			Object urgeEntityObj = model.getValue("urgeentityobj");
			if (Objects.isNull(urgeEntityObj)) {
				view.showTipNotification(ResManager.loadKDString("请选择催办业务对象。", "UrgeSchemeFormPlugin_5", "fi-fatvs-formplugin", new Object[0]));
				args.setCancel(true);
			}
			if (!Objects.isNull(urgeEntityObj)) {
				DynamicObject entityDyo = (DynamicObject) urgeEntityObj;
				// Existence is checked against the entity object table by id; a deleted entity is
				// cleared from the form so the user must pick again.
				boolean flag = QueryServiceHelper.exists("bos_entityobject", entityDyo.get("id"));
				if (!flag) {
					view.showTipNotification(ResManager.loadKDString("催办业务对象已被删除。", "UrgeSchemeFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
					args.setCancel(true);
					model.setValue("urgeentityobj", null);
					view.updateView("urgeentityobj");
				}
			}
			Object channel = model.getValue("msgchannel");
			if (!Objects.isNull(channel)) {
				DynamicObject channelDy = (DynamicObject) channel;
				// Same existence check for the message channel; a deleted channel is cleared so
				// save cannot keep a dangling reference.
				boolean flag = QueryServiceHelper.exists("msg_channel", channelDy.getLong("id"));
				if (!flag) {
					view.showTipNotification(ResManager.loadKDString("催办渠道已被删除。", "UrgeSchemeFormPlugin_10", "fi-fatvs-formplugin", new Object[0]));
					args.setCancel(true);
					model.setValue("msgchannel", null);
					view.updateView("msgchannel");
				}
			}
		}
	}

	/**
	 * pc 端处理路径校验
	 *
	 * @return 1、为空校验通过；2、不为空的情况下，路径必须为http打头，3、合并发送时，路径必须包含formId，
	 * 或包含billFormId以及type或formId；4、分开发送，路径必须包含formId
	 */
	private boolean checkPcUrlValid() {
		IFormView view = getView();
		IDataModel model = getModel();
		// Null field values become empty strings, so the later contains checks cannot hit a null.
		String pcUrl = (String) Optional.ofNullable(model.getValue("pchandleurl")).orElse("");
		String whethermerge = (String) Optional.ofNullable(model.getValue("whethermerge")).orElse("");
		if (StringUtils.isEmpty(pcUrl)) {
			return Boolean.TRUE;
		}
		if (!pcUrl.startsWith("http")) {
			getView().showTipNotification(ResManager.loadKDString("pc端处理路径不符合URL链接规范。", "UrgeSchemeFormPlugin_6", "fi-fatvs-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		// With no merge mode chosen, any http-prefixed path passes.
		if (StringUtils.isEmpty(whethermerge)) {
			return Boolean.TRUE;
		} else if ("0".equals(whethermerge)) {
			// 合并发送消息
			if (pcUrl.contains("billFormId") && !pcUrl.contains("type") && !pcUrl.contains("formId")) {
				view.showTipNotification(ResManager.loadKDString("合并发送消息pc端处理路径应包含billFormId和（type或formId）。", "UrgeSchemeFormPlugin_11", "fi-fatvs-formplugin", new Object[0]));
				return Boolean.FALSE;
			} else if (!pcUrl.contains("billFormId") && !pcUrl.contains("formId")) {
				view.showTipNotification(ResManager.loadKDString("合并发送消息pc端处理路径应包含formId。", "UrgeSchemeFormPlugin_12", "fi-fatvs-formplugin", new Object[0]));
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} else if ("1".equals(whethermerge)) {
			// 分开发送消息
			if (!pcUrl.contains("formId")) {
				view.showTipNotification(ResManager.loadKDString("分开发送消息pc端处理路径应包含formId。", "UrgeSchemeFormPlugin_13", "fi-fatvs-formplugin", new Object[0]));
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		// Merge values other than "0" and "1" are not checked further.
		return Boolean.TRUE;

	}

	/**
	 * 移动端处理路径校验
	 *
	 * @return 1、为空校验通过；2、不为空的情况下，路径必须为http打头，3、已设置是否合并发送时，路径必须包含/form/
	 */
	private boolean checkMobileUrlValid() {
		IFormView view = getView();
		IDataModel model = getModel();
		String mobileUrl = (String) Optional.ofNullable(model.getValue("mobilehandleurl")).orElse("");
		String whethermerge = (String) Optional.ofNullable(model.getValue("whethermerge")).orElse("");
		if (StringUtils.isEmpty(mobileUrl)) {
			return Boolean.TRUE;
		}
		if (!mobileUrl.startsWith("http")) {
			view.showTipNotification(ResManager.loadKDString("移动端处理路径不符合URL链接规范。", "UrgeSchemeFormPlugin_7", "fi-fatvs-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		if (StringUtils.isEmpty(whethermerge)) {
			return Boolean.TRUE;
		}
		// Unlike the PC check, both merge modes share one rule here: the path must contain /form/.
		if (!mobileUrl.contains("/form/")) {
			view.showTipNotification(ResManager.loadKDString("移动端处理路径应包含/form/。", "UrgeSchemeFormPlugin_14", "fi-fatvs-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (StringUtils.isBlank(actionId)) {
			return;
		}
		// Only the content editor's close with a non-blank result updates the tags; closing it
		// without a return value keeps the current content.
		if (actionId.equals("callback_contentMsg") && !StringUtils.isBlank(returnData)) {
			List<Map<String, String>> maps = (List<Map<String, String>>) returnData;
			setContentTagValue(maps);
		}
	}

	private void setPublicAccount(Object newValue, boolean isChange) {
		// A cleared channel hides the account combo and its label. The selected account is wiped
		// only on a user change.
		if (Objects.isNull(newValue)) {
			//将消息账号下拉清空并隐藏
			getView().setVisible(Boolean.FALSE, "publicaccount");
			getView().setVisible(Boolean.FALSE, "publiclab");
			if (isChange) {
				getModel().setValue("publicaccount", null);
			}
			return;
		}
		DynamicObject channelRef = (DynamicObject) newValue;
		long id = channelRef.getLong("id");
		// The channel is read from cache by id to see its mobile app type and account
		// configuration JSON.
		DynamicObject channelObj = BusinessDataServiceHelper.loadSingleFromCache(id, "msg_channel");
		String mobileappconfig = channelObj.getString("mobileappconfig");
		// The account combo is shown and required only for a cloudHub channel with a non-empty
		// config. Any other channel hides it and makes it optional.
		if ("cloudHub".equals(channelObj.getString("mobileapp")) && StringUtils.isNotEmpty(mobileappconfig)) {
			//设置为必录项
			setControlMust("publicaccount", true);
			JSONArray publicConfigArray = JSONArray.parseArray(mobileappconfig);
			if (Objects.isNull(publicConfigArray) || publicConfigArray.isEmpty()) {
				// An empty config array returns here with the field already required, and the
				// combo's visibility is left unchanged.
				return;
			}
			ComboEdit defaultCombo = getView().getControl("publicaccount");
			List<ComboItem> comboItems = new ArrayList<>(publicConfigArray.size());
			for (int i = 0; i < publicConfigArray.size(); i++) {
				JSONObject config = publicConfigArray.getJSONObject(i);
				String pubaccName = "";
				Object rawPubAccName = config.get("pubaccname");
				// An account name may be a per-language JSON object or a plain string. The object
				// form tries the current request language first, then the GLang key, else the
				// caption stays empty.
				if (rawPubAccName instanceof JSONObject) {
					JSONObject name = config.getJSONObject("pubaccname");
					Lang lang = RequestContext.get().getLang();
					if (StringUtils.isNotEmpty(name.getString(lang.toString()))) {
						pubaccName = name.getString(lang.toString());
					} else if (name.containsKey("GLang")) {
						pubaccName = name.getString("GLang");
					}
				} else {
					pubaccName = (String) rawPubAccName;
				}
				LocaleString caption = new LocaleString();
				caption.setLocaleValue(pubaccName);
				// The account number becomes the stored combo value, and the resolved name becomes
				// its caption.
				String pubaccNumber = config.getString("pubaccnumber");
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(caption);
				comboItem.setValue(pubaccNumber);
				comboItems.add(comboItem);
			}
			defaultCombo.setComboItems(comboItems);
			//将消息账号下拉显示
			getView().setVisible(Boolean.TRUE, "publicaccount");
			getView().setVisible(Boolean.TRUE, "publiclab");
		} else {
			//设置为非必填项
			setControlMust("publicaccount", false);
			//将消息账号下拉清空并隐藏
			getView().setVisible(Boolean.FALSE, "publicaccount");
			getView().setVisible(Boolean.FALSE, "publiclab");
			if (isChange) {
				getModel().setValue("publicaccount", null);
			}
		}
	}

	/**
	 * 设置消息内容和标签配置值
	 *
	 * @param maps 标签配置
	 */
	private void setContentTagValue(List<Map<String, String>> maps) {
		IDataModel model = getModel();
		if (CollectionUtils.isEmpty(maps)) {
			// A single space, not null, marks empty content; setContentNull writes the same
			// marker.
			model.setValue("contentjson_tag", " ");
			model.setValue("messagecontent", " ");
			return;
		}
		// The raw tag list is kept as JSON so the editor and afterBindData can rebuild the message
		// from it.
		model.setValue("contentjson_tag", SerializationUtils.toJsonString(maps));
		StringBuilder stringBuilder = new StringBuilder();
		for (Map<String, String> map : maps) {
			// pretext and posttext are resolved through the multi-language helper, while urgeobj
			// and function are used as stored.
			String pretext = FATVSMultiLangHelper.getStringByMultiLangJsonOrDefault(map.get("pretext"));
			String urgeobj = map.get("urgeobj");
			String posttext = FATVSMultiLangHelper.getStringByMultiLangJsonOrDefault(map.get("posttext"));
			String function = map.get("function");
			// Each tag renders as pretext{function(urgeobj)}posttext, pretext{urgeobj}posttext, or
			// just pretext plus posttext. For example, pretext "Bill ", urgeobj "billno" and
			// posttext " due" give "Bill {billno} due"; adding function "sum" gives "Bill
			// {sum(billno)} due".
			if (StringUtils.isNotBlank(function)) {
				stringBuilder.append(pretext).append("{").append(function).append("(").append(urgeobj).append(")").append("}").append(posttext);
			} else {
				if (StringUtils.isNotBlank(urgeobj)) {
					stringBuilder.append(pretext).append("{").append(urgeobj).append("}").append(posttext);
				} else {
					stringBuilder.append(pretext).append(posttext);
				}
			}
		}
		// The rendered text is cut to its first 1024 characters; the full tag JSON stays in
		// contentjson_tag.
		model.setValue("messagecontent", stringBuilder.length() > 1024 ? stringBuilder.substring(0, 1024) : stringBuilder.toString());
	}


	/**
	 * 清空消息内容和标签配置值
	 */
	private void setContentNull() {
		IDataModel model = getModel();
		model.setValue("contentjson_tag", " ");
		model.setValue("messagecontent", " ");
	}

	/**
	 * 显示消息内容编辑页面
	 */
	private void showContentView() {
		IDataModel model = getModel();
		Object urgeEntityObj = model.getValue("urgeentityobj");
		// The editor needs the entity number to offer fields, so it refuses to open until an
		// object is chosen.
		if (urgeEntityObj == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择催办业务对象。", "UrgeSchemeFormPlugin_9", "fi-fatvs-formplugin", new Object[0]));
			return;
		}
		FormShowParameter paramEdit = new FormShowParameter();
		paramEdit.setFormId("fatvs_urgecontent");
		paramEdit.getOpenStyle().setShowType(ShowType.Modal);
		Object whethermerge = model.getValue("whethermerge");
		// The editor receives the current tag JSON, the merge mode and the entity number. Its
		// result returns through closedCallBack under the action id callback_contentMsg.
		paramEdit.setCustomParam("contentjson_tag", model.getValue("contentjson_tag"));
		paramEdit.setCustomParam("whethermerge", whethermerge);
		paramEdit.setCustomParam("urgeobj", ((DynamicObject) urgeEntityObj).get("number"));
		paramEdit.setCloseCallBack(new CloseCallBack(this, "callback_contentMsg"));
		getView().showForm(paramEdit);
	}

	/**
	 * 改变催办业务对象
	 *
	 * @param init 初始化。初始化的时候不需要清理数据
	 */
	private void changUrgeBizObj(boolean init) {
		IDataModel model = getModel();
		DynamicObject urgeEntityObj = (DynamicObject) model.getValue("urgeentityobj");
		// When init is false, the recipient field, title and content built for the previous entity
		// are cleared, since they refer to that entity's fields.
		if (!init) {
			model.setValue("urgeobjvalue", null);
			model.setValue("messagetitle", null);
			model.setValue("messagecontent", null);
			model.setValue("contentjson_tag", null);
		}
		setViewByUrgeObj(urgeEntityObj);
	}


	/**
	 * combo处理
	 *
	 * @param controlKey   下拉控件key
	 * @param entityNumber 实体编码
	 */
	private void setComboUserItem(String controlKey, String entityNumber) {
		/** 获取实体元数据 */
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// The combo is built in two passes over the entity metadata.
		EntityTypeUtil typeUtil = new EntityTypeUtil();
		//获取过滤字段
		List<FilterField> filterFields = typeUtil.getFilterFields(mainEntityType, false);
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		Set<String> fieldTypes = new HashSet<>(8);
		Set<String> basedataFieldTypes = new HashSet<>(8);
		//获取允许筛选的字段集合，只有1、基础资料（为了取ID） 2、整型 3、文本类型
		for (IDataEntityProperty prop : properties) {
			if (!(prop instanceof BasedataProp || prop instanceof BigIntProp || prop instanceof TextProp)) {
				continue;
			}
			fieldTypes.add(prop.getName());
			if (prop instanceof BasedataProp) {
				basedataFieldTypes.add(prop.getName());
			}

		}

		ComboEdit defaultCombo = getView().getControl(controlKey);
		List<ComboItem> comboItems = new ArrayList<>(filterFields.size());
		Set<String> fields = new HashSet<>(8);
		Set<String> fieldsBaseData = new HashSet<>(8);
		// User entities get a leading "id" item, since the user record itself is a possible
		// recipient key.
		if ("bos_user".equalsIgnoreCase(entityNumber)) {
			//如果是用户的时候需要增加Id字段
			ComboItem comboItem = new ComboItem(new LocaleString("id"), "id");
			comboItems.add(comboItem);
		}
		for (FilterField filterField : filterFields) {
			IDataEntityType parent = filterField.getSrcFieldProp().getParent();
			//过滤掉分录字段
			if (parent instanceof SubEntryProp || parent instanceof TreeEntryProp || parent instanceof LinkEntryProp || parent instanceof NameVersionEntryProp) {
				continue;
			}
			//只包含int 、文本、基础资料
			String srcFieldKey = filterField.getSrcFieldKey();
			if (!fieldTypes.contains(srcFieldKey)) {
				continue;
			}
			String fullFieldName = filterField.getFullFieldName();
			String fullFieldCaption = filterField.getFullFieldCaption();
			String type = filterField.getBaseDataFilterControlType();
			if (!StringUtils.isEmpty(type)) {
				//处理用户字段。取ID字段值
				if ("user".equalsIgnoreCase(type)) {
					//截取
					String fieldName = fullFieldName.substring(0, fullFieldName.lastIndexOf("."));
					if (!fields.add(fieldName)) {
						continue;
					}
					fullFieldCaption = fullFieldCaption.substring(0, fullFieldCaption.lastIndexOf("."));
					fullFieldName = fieldName + ".id";
				} else if (!"user".equalsIgnoreCase(type) && basedataFieldTypes.contains(srcFieldKey)) {
					if (!fieldsBaseData.add(srcFieldKey)) {
						continue;
					}
					//基础资料。截取到一级字段。拼接ID名称
					fullFieldCaption = fullFieldCaption.substring(0, fullFieldCaption.indexOf("."));
					fullFieldName = srcFieldKey + ".id";
				}
			}
			// Fields with no basedata filter type, such as text and integer fields, keep their
			// full name and caption unchanged.
			LocaleString caption = new LocaleString();
			caption.setLocaleValue(fullFieldCaption);
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(caption);
			comboItem.setValue(fullFieldName);
			comboItems.add(comboItem);
		}
		// The built list replaces the combo's items, so items from a previous entity do not
		// remain.
		defaultCombo.setComboItems(comboItems);

	}

	/**
	 * 设置控件必填属性
	 *
	 * @param controlKey 控件key
	 * @param must       是否必填
	 */
	private void setControlMust(String controlKey, boolean must) {
		FieldEdit fieldEdit = getView().getControl(controlKey);
		fieldEdit.setMustInput(must);
	}

	/**
	 * cron表达式校验
	 *
	 * @param cron cron表达式
	 */
	private boolean checkCron(String cron) {
		try {
			// Parsing first lets cron-utils reject bad syntax before Quartz computes fire times.
			PARSER.parse(cron);
			CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
			cronTriggerImpl.setCronExpression(cron);
			List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
			// The period is taken as the gap between the next two fire times. "0 0/5 * * * ?"
			// gives 300000 ms and passes; "0/30 * * * * ?" gives 30000 ms and is rejected as
			// shorter than a minute.
			long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
			if (leadTime >= 60 * 1000) {
				return true;
			} else {
				getView().showTipNotification(ResManager.loadKDString("\"cron表达式\"的周期设置有误，只支持分钟级别的周期。", "UrgeSchemeFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
				return false;
			}
		} catch (Exception e) {
			// Any failure, including fewer than two computed fire times, shows the generic cron
			// error and returns false.
			getView().showTipNotification(ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "UrgeSchemeFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
		}
		return false;
	}

	private void setTimeFieldMustInput(String timeType) {
		UrgeRepeatModelEnum repeatModel = UrgeRepeatModelEnum.getRepeatModelByCode(timeType);
		if (repeatModel == null) {
			return;
		}
		// Every branch sets all five flags, so switching modes clears requirements left by the
		// previous mode. An unknown code returns early and keeps the current flags.
		switch (repeatModel) {
			// Monthly needs day, hour and minute; weekly needs week, hour and minute. Daily needs
			// hour and minute, hourly only minute, per-minute nothing, and custom only the cron
			// value.
			case MON:
				setControlMust("day", true);
				setControlMust("week", false);
				setControlMust("hour", true);
				setControlMust("minute", true);
				setControlMust("cronvalue", false);
				break;
			case WEEK:

				setControlMust("day", false);
				setControlMust("week", true);
				setControlMust("hour", true);
				setControlMust("minute", true);
				setControlMust("cronvalue", false);
				break;
			case DAY:
				setControlMust("day", false);
				setControlMust("week", false);
				setControlMust("hour", true);
				setControlMust("minute", true);
				setControlMust("cronvalue", false);
				break;
			case HOUR:
				setControlMust("day", false);
				setControlMust("week", false);
				setControlMust("hour", false);
				setControlMust("minute", true);
				setControlMust("cronvalue", false);
				break;
			case MIN:
				setControlMust("day", false);
				setControlMust("week", false);
				setControlMust("hour", false);
				setControlMust("minute", false);
				setControlMust("cronvalue", false);
				break;
			case CUSTOM:
				setControlMust("day", false);
				setControlMust("week", false);
				setControlMust("hour", false);
				setControlMust("minute", false);
				setControlMust("cronvalue", true);

				break;
			default:
				break;
		}
	}

	private void setConFieldMustInput(String conType) {
		UrgeConditionEnum urgeCondition = UrgeConditionEnum.getUrgeConditionByValue(conType);
		if (urgeCondition == null) {
			return;
		}
		// Plugin content is required only for the plugin condition; every other known condition
		// makes it optional.
		setControlMust("plugincontent", UrgeConditionEnum.PLUGIN == urgeCondition);
	}

	/**
	 * 催办对象设置必录
	 *
	 * @param noticePersonType 催办对象
	 */
	private void setNoticePersonFieldMustInput(String noticePersonType) {
		UrgeUserEnum urgeUserType = UrgeUserEnum.getUrgeUserByValue(noticePersonType);
		if (urgeUserType == null) {
			return;
		}

		// USER requires the user value and OBJECT requires the object field. Other known recipient
		// types require neither.
		setControlMust("urgeuservalue", UrgeUserEnum.USER == urgeUserType);
		setControlMust("urgeobjvalue", UrgeUserEnum.OBJECT == urgeUserType);
	}

	private void setViewByUrgeObj(DynamicObject urgeEntityObj) {
		// With no entity chosen, the combo items are left as they are.
		if (!Objects.isNull(urgeEntityObj)) {
			String sourceEntityNumber = urgeEntityObj.getString("number");
			setComboUserItem("urgeobjvalue", sourceEntityNumber);
		}
	}
}
