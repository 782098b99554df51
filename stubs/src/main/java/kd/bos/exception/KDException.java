// Stand-in for the host platform's exception (kd.bos): a failure of an error code, its message formatted with the
// arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage() == null || args == null || args.length == 0 ? errorCode.getMessage()
				: String.format(errorCode.getMessage(), args));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
