// Stand-in for the platform's kd.bos.report.ReportShowParameter: what a report form is opened with (see README).
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
