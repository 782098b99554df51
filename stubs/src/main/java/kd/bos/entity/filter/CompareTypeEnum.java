// Stand-in for the host platform's compare types of filter items (kd.bos): those the report plug-ins name.
package kd.bos.entity.filter;

public enum CompareTypeEnum {

	EQUAL("67"), CHECKBOXEQUAL("105"), MULTICOMBOBOXLIKE("76");

	private final String id;

	CompareTypeEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
