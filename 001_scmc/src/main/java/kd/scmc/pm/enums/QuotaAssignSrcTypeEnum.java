package kd.scmc.pm.enums;

/**
 * 配额分配来源类型: where a quota assignment comes from; QUOTA, made by a quota scheme, is changed only through its
 * scheme.
 */
public enum QuotaAssignSrcTypeEnum {

	QUOTA("B");

	private final String value;

	QuotaAssignSrcTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
