package kd.scmc.pm.enums;

/**
 * 付款方式: paid on credit or in cash.
 */
public enum PayModeEnum {

	CREDIT("CREDIT"),
	CASH("CASH");

	private final String value;

	PayModeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
