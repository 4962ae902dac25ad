// Stand-in for the platform's kd.bos.entity.report.FilterInfo: the conditions a report is queried with (filter panel and table head) (see README).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
