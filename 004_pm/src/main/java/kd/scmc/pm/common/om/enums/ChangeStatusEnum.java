package kd.scmc.pm.common.om.enums;

/**
 * 变更状态: whether an outsourcing order is being changed; its change bill marks it changing while it runs, changed once it takes effect.
 */
public enum ChangeStatusEnum {
	UNCHANGE("A"),
	CHANGING("B"),
	CHANGED("C");

	private final String code;

	ChangeStatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
