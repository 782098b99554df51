package kd.scmc.pm.business.pojo;

/**
 * 调用结果: what a service answers another app, as JSON: whether it succeeded, the message of a failure, and the
 * data of a success; a result may carry both its data and a message. It holds nothing to release when closed.
 */
public class InvokeResult implements AutoCloseable {

	private boolean success;
	private String message;
	private Object data;

	public static InvokeResult success() {
		return success(null);
	}

	public static InvokeResult success(Object data) {
		InvokeResult result = new InvokeResult();
		result.success = true;
		result.data = data;
		return result;
	}

	public static InvokeResult failure(String message) {
		InvokeResult result = new InvokeResult();
		result.message = message;
		return result;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

	public static InvokeResult success(Object data, String message) {
		InvokeResult result = success(data);
		result.message = message;
		return result;
	}

	public static InvokeResult failure(Object data, String message) {
		InvokeResult result = failure(message);
		result.data = data;
		return result;
	}

	@Override
	public void close() {
	}
}
