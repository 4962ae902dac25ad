// Stand-in for the platform's kd.bos.report.plugin.AbstractReportFormPlugin: the base of report form plug-ins (see README).
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
