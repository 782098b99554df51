package kd.scmc.pm.vmi.common.enums;

/**
 * VMI结算操作: the settle operation a settle log tells of.
 */
public enum VMISettleOpEnum {

	SETTLE("A", "结算"),
	RETRY("B", "重试结算"),
	REVERSE("C", "反结算");

	private final String value;
	private final String name;

	VMISettleOpEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
