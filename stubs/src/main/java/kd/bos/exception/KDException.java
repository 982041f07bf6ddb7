package kd.bos.exception;

/** Stand-in of the host platform (kd.bos):  the platform's runtime exception, carrying an error code's message. */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
