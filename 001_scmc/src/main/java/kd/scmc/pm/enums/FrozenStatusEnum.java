package kd.scmc.pm.enums;

/**
 * 冻结状态: whether a source list row is frozen; a frozen row is not used.
 */
public enum FrozenStatusEnum {

	UNFROZEN("A"),
	FROZEN("B");

	private final String value;

	FrozenStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
