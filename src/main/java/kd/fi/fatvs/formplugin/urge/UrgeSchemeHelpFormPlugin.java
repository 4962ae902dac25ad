/*
 * Fills the help rich-text control of a newly created form with localized help rows. Each row
 * becomes an HTML paragraph followed by an empty paragraph that acts as spacing.
 */
package kd.fi.fatvs.formplugin.urge;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 	催办 -- 方案帮助
 */
public class UrgeSchemeHelpFormPlugin extends AbstractFormPlugin {
	
	private static final String FORM_CORE = "fi-fatvs-formplugin";
	
	private static final String KEY_HELP_CONTENT = "helpcontent";
	
	/**
	 * The rows are loaded once, when the class is initialized, so the list keeps the strings
	 * returned at that moment rather than loading them again for each form.
	 */
	private static final List<String> HELP_ROWS = Arrays.asList(
			ResManager.loadKDString("1.选择业务对象后，需要设置数据取值范围","UrgeSchemeHelpFormPlugin_0",FORM_CORE,new Object[0]),
			ResManager.loadKDString("2.同时设置了基础条件和扩展属性条件时，两类条件以并且的逻辑生效，即“满足基础条件并且满足扩展属性条件时触发催办”","UrgeSchemeHelpFormPlugin_1",FORM_CORE,new Object[0])
		);
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String helpContent = getHelpContent();
		RichTextEditor richTextEditor = getControl(KEY_HELP_CONTENT);
		richTextEditor.setText(helpContent);
	}
	
	private String getHelpContent() {
		StringBuilder sb = new StringBuilder();
		for (String text : HELP_ROWS) {
			// For two rows the result is "<p>row1</p>\n<p> </p>\n<p>row2</p>\n<p> </p>\n", so a
			// blank paragraph separates the rows in the editor.
			sb.append("<p>").append(text).append("</p>\n<p> </p>\n");
		}
		return sb.toString();
	}
}
