// Stand-in for the platform's kd.bos.entity.report.ReportQueryParam: what a report's data plug-in is queried with (see README).
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
