// Stand-in for the platform's kd.bos.list.events.CreateListDataProviderListener: the listener that may give a list its own data provider (see README).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
