package kd.scmc.pm.common.om.enums;

/**
 * 单据状态: an outsourcing bill's status; saved, submitted, audited.
 */
public enum StatusEnum {
	SAVE("A"),
	SUBMIT("B"),
	AUDIT("C");

	private final String code;

	StatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
