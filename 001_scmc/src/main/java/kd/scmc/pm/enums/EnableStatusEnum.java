package kd.scmc.pm.enums;

/**
 * 使用状态: whether base data may be used.
 */
public enum EnableStatusEnum {

	DISABLE("0"),
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
