package kd.scmc.pm.enums;

/**
 * 行状态（报表）: the row status a purchase order report filters by: rows still open (neither closed nor terminated)
 * or rows finished (closed or terminated).
 */
public enum RowStatusRptEnum {

	UNFINISH("A"),
	FINISH("B");

	private final String value;

	RowStatusRptEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
