// Stand-in for the platform's kd.bos.exception.KDBizException: a business error with a user message (see README).
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("BizException", message));
    }
}
