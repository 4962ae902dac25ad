// Stand-in for the platform's kd.bos.dataentity.OperateOption: options of an operation (see README).
package kd.bos.dataentity;

public class OperateOption {
}
