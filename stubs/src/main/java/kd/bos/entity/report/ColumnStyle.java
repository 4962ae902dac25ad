// Stand-in for the platform's kd.bos.entity.report.ColumnStyle: the display style of a report column (see README).
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
