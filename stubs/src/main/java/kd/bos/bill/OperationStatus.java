// Stand-in for the platform's kd.bos.bill.OperationStatus: the status a form is opened in (see README).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
