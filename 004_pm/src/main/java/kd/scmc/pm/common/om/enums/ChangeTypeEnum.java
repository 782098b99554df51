package kd.scmc.pm.common.om.enums;

/**
 * 变更类型: how an outsourcing order change bill leaves an order row; added, changed or cancelled.
 */
public enum ChangeTypeEnum {
	ADDNEW("A"),
	UPDATE("B"),
	CANCEL("C");

	private final String code;

	ChangeTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
