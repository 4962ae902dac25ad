// Stand-in for the platform's kd.bos.entity.report.ReportColumn: a report column bound to a field of the report's data set; its style and picture mark are accepted and ignored (see README).
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hide;
    private boolean hyperlink;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setStyle(ColumnStyle style) {
    }

    public void setPicture(boolean picture) {
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /** Whether the cells are links (a click raises hyperLinkClick). */
    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
