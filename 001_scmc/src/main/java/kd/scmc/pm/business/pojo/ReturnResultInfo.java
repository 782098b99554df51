package kd.scmc.pm.business.pojo;

import java.util.List;

/**
 * 返回结果: whether a generation succeeded, its message, and the ids of the bills it made.
 */
public class ReturnResultInfo {

	private final boolean success;
	private final String message;
	private final List<Object> successList;

	public ReturnResultInfo(boolean success, String message, List<Object> successList) {
		this.success = success;
		this.message = message;
		this.successList = successList;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public List<Object> getSuccessList() {
		return successList;
	}
}
