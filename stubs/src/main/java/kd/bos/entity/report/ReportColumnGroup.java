// Stand-in for the platform's kd.bos.entity.report.ReportColumnGroup: a header grouping report columns; merging is accepted and ignored (see README).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    public void setMerge(boolean merge) {
    }
}
