package kd.scmc.pm.common.om.enums;

/**
 * 作废状态: whether an outsourcing order change bill is cancelled.
 */
public enum BizCancelStatusEnum {
	UNCANCEL("A"),
	CANCEL("B");

	private final String code;

	BizCancelStatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
