// Stand-in for the platform's kd.bos.form.container.Tab: a tab container; a selected tab (by code or by the runner's tab verb) raises tabSelected (see README).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import standin.Host;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The selected tab; before any selection the first of the control metadata's "tabs". */
    public String getCurrentTab() {
        if (currentTab == null && view.meta().control(key) != null && view.meta().control(key).getJSONArray("tabs") != null) {
            return view.meta().control(key).getJSONArray("tabs").getString(0);
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        selectTab(tabKey);
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
        Host.print("[tab " + key + "] " + tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
