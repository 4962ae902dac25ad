// Stand-in for the platform's kd.bos.bill.AbstractBillPlugIn: the base of bill and base data form
// plug-ins (see README).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
