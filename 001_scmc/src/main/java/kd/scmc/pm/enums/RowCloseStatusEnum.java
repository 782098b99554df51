package kd.scmc.pm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 行关闭状态: whether an entry row is closed for further business, with the name a report shows for it.
 */
public enum RowCloseStatusEnum {

	UNROWCLOSE("A", "正常"),
	ROWCLOSE("B", "已关闭");

	private final String value;
	private final String name;

	RowCloseStatusEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return ResManager.loadKDString(name, "RowCloseStatusEnum_" + ordinal(), "scmc-pm-common");
	}

	/** The name of the status with this value; null for a value that is no status. */
	public static String getName(String value) {
		for (RowCloseStatusEnum status : values()) {
			if (status.value.equals(value)) {
				return status.getName();
			}
		}
		return null;
	}
}
