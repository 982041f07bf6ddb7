package kd.bos.exception;

/** Stand-in of the host platform (kd.bos):  a business error. */
public class KDBizException extends KDException {

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
