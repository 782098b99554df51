package kd.scmc.pm.enums;

/**
 * 变更状态: whether a bill is being changed; a change bill marks its source bill changing while it runs.
 */
public enum ChangeStatusEnum {

	UNCHANGE("A"),
	CHANGING("B"),
	CHANGED("C"),
	REVISING("D"),
	SUBMIT("E");

	private final String value;

	ChangeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
