// Stand-in for the platform's kd.bos.entity.report.AbstractReportListDataPlugin: the base of report data plug-ins: the rows and the columns of a report list (see README).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    /** The report's rows for the given query. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The report's columns; by default the designed ones unchanged. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }
}
