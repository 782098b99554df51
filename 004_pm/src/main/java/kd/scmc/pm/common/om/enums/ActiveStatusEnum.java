package kd.scmc.pm.common.om.enums;

/**
 * 生效状态: whether an outsourcing order change bill has taken effect on its order.
 */
public enum ActiveStatusEnum {
	UNACTIVE("A"),
	ACTIVE("B");

	private final String code;

	ActiveStatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
