/*
 * Restricts a list page to licensed use and gives subclasses a shared SQL header. When new data is
 * created, the "bargensql" control is shown only if the view has no main view. Before the form
 * opens, the PRO_FATVS feature license is checked. getSqlHead returns a builder holding a comment
 * banner that callers can append script text to.
 */
package kd.fi.fatvs.formplugin.urge;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;

public class UrgeBaseListPlugin  extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(final EventObject e) {
		this.getView().setVisible(getView().getMainView() == null, "bargensql");
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FatvsLicenseUtil.checkFeatureLicense("PRO_FATVS", e);
	}
	
	protected StringBuilder getSqlHead(){
		StringBuilder sb = new StringBuilder();
		sb.append("/*\r\n");
		sb.append("*********************************************************************************************************** \r\n");
		sb.append(ResManager.loadKDString("由业务部门进行配置导出，SQL脚本统一由共享团队管理。注意脚本dbkey要正确。\r\n","UrgeBaseListPlugin_0","fi-fatvs-formplugin",new Object[0]));
		sb.append("*********************************************************************************************************** \r\n");
		sb.append("*/ \r\n");
		return sb;
	}

}
