package kd.scmc.pm.enums;

/**
 * 生效状态: whether a change bill has taken effect on its source bill.
 */
public enum ActiveStatusEnum {

	UNACTIVE("A"),
	ACTIVE("B");

	private final String value;

	ActiveStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
