/*
 * Host stand-in for kd.bos.exception.KDBizException: a business error whose message the user
 * sees. With an error code, the message is the code's message formatted with the arguments.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            return String.format(msg, args);
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
