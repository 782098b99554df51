// Stand-in for the host platform's validation message (kd.bos): an operation message with the bill's place in the
// operation and the row it is about.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

	private final int dataEntityIndex;
	private final int rowIndex;

	public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		setPkValue(pkValue);
		setErrorCode(errorCode);
		setTitle(title);
		setMessage(message);
		setLevel(level);
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
