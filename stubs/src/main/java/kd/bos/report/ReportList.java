// Stand-in for the platform's kd.bos.report.ReportList: the grid of a report form, with its link listeners (see README).
package kd.bos.report;

import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
}
