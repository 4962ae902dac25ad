// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: the rows of a list: by default the list's own query; a plug-in may override getData (see README).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;

public class ListDataProvider {
    private BillList list;

    /** Stand-in wiring: the list whose rows this provider gives. */
    public void bind(BillList list) {
        this.list = list;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return list.queryRows();
    }
}
