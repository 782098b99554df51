package kd.scmc.pm.enums;

/**
 * 货源清单类型: a source list row is for one material or for a material group.
 */
public enum SourceListTypeEnum {

	MATERIAL("A"),
	MATERIALGROUP("B");

	private final String value;

	SourceListTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
