// Stand-in for the host platform's exception (kd.bos): a failure of an error code, with the code's message as it is
// (the messages the app gives are already worded; formatting them again would fail on a '%' in a cause's text).
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
