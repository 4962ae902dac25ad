// Stand-in for the platform's kd.bos.entity.report.ColumnStyle: the display style of a report column, accepted and ignored (see README).
package kd.bos.entity.report;

public class ColumnStyle {
    public void setTextAlign(String textAlign) {
    }
}
