package kd.scmc.pm.enums;

/**
 * 单据状态: a bill's or base data's status; saved, submitted, audited.
 */
public enum StatusEnum {

	SAVE("A"),
	SUBMIT("B"),
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
