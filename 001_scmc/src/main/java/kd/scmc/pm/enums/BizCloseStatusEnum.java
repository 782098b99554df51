package kd.scmc.pm.enums;

/**
 * 关闭状态: whether a bill is closed for further business.
 */
public enum BizCloseStatusEnum {

	UNCLOSE("A"),
	CLOSE("B");

	private final String value;

	BizCloseStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
