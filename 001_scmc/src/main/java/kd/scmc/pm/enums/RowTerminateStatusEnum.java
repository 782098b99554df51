package kd.scmc.pm.enums;

/**
 * 行终止状态: whether an entry row is terminated; UNROWTERMINATE, it is not.
 */
public enum RowTerminateStatusEnum {

	UNROWTERMINATE("A");

	private final String value;

	RowTerminateStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
