package kd.scmc.pm.enums;

/**
 * 变更类型: how a change left an entry row. A cancelled row no longer counts in the bill's totals.
 */
public enum ChangeTypeEnum {

	ADDNEW("A"),
	UPDATE("B"),
	CANCEL("C");

	private final String value;

	ChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
