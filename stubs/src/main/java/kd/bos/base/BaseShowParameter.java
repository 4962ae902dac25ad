// Stand-in for the platform's kd.bos.base.BaseShowParameter: what a base data form is opened with (see README).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
