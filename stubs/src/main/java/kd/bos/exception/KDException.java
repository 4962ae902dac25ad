// Stand-in for the platform's kd.bos.exception.KDException: a runtime exception carrying an ErrorCode, whose message it shows (see README).
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
