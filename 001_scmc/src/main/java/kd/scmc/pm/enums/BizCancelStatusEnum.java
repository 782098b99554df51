package kd.scmc.pm.enums;

/**
 * 作废状态: whether a bill is cancelled.
 */
public enum BizCancelStatusEnum {

	UNCANCEL("A"),
	CANCEL("B");

	private final String value;

	BizCancelStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
