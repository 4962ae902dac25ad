// Stand-in for the platform's kd.bos.list.plugin.AbstractListPlugin: the base of list plug-ins; on an
// entity's list the host registers them as SetFilter listeners of the list (see README).
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener {
    @Override
    public void setFilter(SetFilterEvent e) {
    }
}
