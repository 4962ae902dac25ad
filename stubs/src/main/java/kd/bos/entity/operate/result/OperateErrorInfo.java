// Stand-in for the platform's kd.bos.entity.operate.result.OperateErrorInfo: one error of an operation on one record (see README).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private String message;
    private final Object pkValue;

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
