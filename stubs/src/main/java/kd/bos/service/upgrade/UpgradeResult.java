// Stand-in for the host platform's upgrade result (kd.bos): whether an upgrade step succeeded (until it is set failed),
// its log and its error.
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;

public class UpgradeResult {

	private boolean success = true;
	private String log;
	private String errorInfo;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	/** The result as named values: success, log and errorInfo. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>(4);
		map.put("success", success);
		map.put("log", log);
		map.put("errorInfo", errorInfo);
		return map;
	}
}
