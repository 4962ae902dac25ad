/*
 * Guards the "gensql" list operation for urge schemes by running three checks in a fixed order.
 * First, a target that is not a business object blocks generation. Second, a message channel that
 * will be changed needs confirmation. Third, non-preset extension properties need confirmation.
 * The SQL export runs only when every check passes or the user confirms. Each confirmation cancels
 * the current operation and resumes in confirmCallBack, which identifies the step by its callback
 * id and reads the selected rows again.
 */
package kd.fi.fatvs.formplugin.urge;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.fi.fatvs.business.urge.helper.UrgeSchemeDataHelper;

/**
 *	催办 -- 方案列表
 */
public class UrgeSchemeListPlugin extends UrgeBaseListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final String operateKey = ((FormOperate)args.getSource()).getOperateKey();
		if ("gensql".equals(operateKey)) {
			
			Object[] ids=getSelectedRows().getPrimaryKeyValues();
			//1.只支持催办对象为业务对象
			//2.使用了非预置扩展属性时提示是否继续生成SQL，继续则同时生成这些扩展属性的脚本
			//3.催办功能提示是否继续生成SQL，继续则催办渠道自动修改为系统公告
			Map<String, List<String>> checkMap=UrgeSchemeDataHelper.getSchemeCheckBeforeGenSql(ids);
			List<String> schNumList = checkMap.get("notObj");
			// A scheme whose target is not a business object stops generation outright. The scheme
			// numbers are joined with commas into the tip, and no confirmation is offered.
			if (!schNumList.isEmpty()) {
				//预置催办方案仅支持催办对象为业务对象，请修改【%s】后生成脚本。
				getView().showTipNotification(String.format(ResManager.loadKDString("预置催办方案仅支持催办对象为业务对象，请修改【%s】后生成脚本。","UrgeSchemeListPlugin_1","fi-fatvs-formplugin",new Object[0]),
						String.join(",", schNumList)));
				args.setCancel(true);
				return;
			}
			
			schNumList = checkMap.get("hasMsgChannel");
			if (!schNumList.isEmpty()) {
				//预置催办方案仅支持催办渠道为系统公告，生成脚本时【%s】会自动修改，请问继续生成吗？
				getView().showConfirm(
						String.format(ResManager.loadKDString("预置催办方案仅支持催办渠道为系统公告，生成脚本时【%s】会自动修改，请问继续生成吗？","UrgeSchemeListPlugin_2","fi-fatvs-formplugin",new Object[0]),
								String.join(",", schNumList)),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("genSql_checkMsgChannel_callback_action", this));
				
				// The operation is cancelled while the dialog is open. Export continues only from
				// confirmCallBack, after the user answers Yes.
				args.setCancel(true);
				return;
			}
			
			// When checkExtProp returns false it has already shown its own confirmation, so the
			// operation is cancelled here as well.
			if (checkExtProp(ids)) {
				UrgeSchemeDataHelper.exportInsertSQL(ids, getSqlHead(),getView(),null);
			} else {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
		final String actionId = messageBoxClosedEvent.getCallBackId();
		// Only Yes continues; any other answer leaves the operation cancelled. The ids come from
		// the selection at callback time, not from the original event.
		if (MessageBoxResult.Yes == messageBoxResult) {
			
			Object[] ids=getSelectedRows().getPrimaryKeyValues();
			if ("genSql_checkMsgChannel_callback_action".equalsIgnoreCase(actionId)) {
				// After the channel change is accepted, the extension property check still runs
				// and may raise a second confirmation.
				if (checkExtProp(ids)) {
					UrgeSchemeDataHelper.exportInsertSQL(ids,getSqlHead(),getView(),null);
				}
			} else if ("genSql_checkExtProp_callback_action".equalsIgnoreCase(actionId)){
				// The custom value holds the property numbers that checkExtProp joined with
				// commas. Splitting it restores them, so the export also generates scripts for
				// those properties.
				UrgeSchemeDataHelper.exportInsertSQL(ids,getSqlHead(),getView(),messageBoxClosedEvent.getCustomVaule().split(","));
			}
		}
	}
	
	/**
	 * 检查是否使用了非预置的扩展属性
	 * @param ids
	 * @return	检查通过返回true
	 */
	private boolean checkExtProp(Object[] ids) {
		Map<String, Map<String, Set<String>>> schemeUseNonPresetExtPropMap=UrgeSchemeDataHelper.getSchemeUseNonPresetExtProp(ids);

		if (!schemeUseNonPresetExtPropMap.isEmpty()) {
			// Numbers from all schemes are merged into one set, so a property used by several
			// schemes appears only once in the prompt.
			Set<String> extPropNumSet = new HashSet<>(8);
			for(Map<String, Set<String>> map : schemeUseNonPresetExtPropMap.values()) {
				for (Set<String> set : map.values()) {
					extPropNumSet.addAll(set);
				}
			}
			//催办方案的扩展属性条件中包含非预置的扩展属性：【%s】，将被同时生成脚本，请问继续生成吗？ 
			getView().showConfirm(
					String.format(ResManager.loadKDString("催办方案的扩展属性条件中包含非预置的扩展属性：【%s】，将被同时生成脚本，请问继续生成吗？","UrgeSchemeListPlugin_0","fi-fatvs-formplugin",new Object[0]), 
							String.join(",", extPropNumSet)),
					null,
					MessageBoxOptions.YesNo,
					ConfirmTypes.Default,
					new ConfirmCallBackListener("genSql_checkExtProp_callback_action" ,this),
					null,
					String.join(",", extPropNumSet));
			
			// false means the export is deferred to the callback, not that it was refused.
			return false;
		}
		
		return true;
	}
}
