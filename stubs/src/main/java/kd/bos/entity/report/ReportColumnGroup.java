// Stand-in for the platform's kd.bos.entity.report.ReportColumnGroup: a header grouping report columns (see README).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();
    private boolean merge;

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }
}
