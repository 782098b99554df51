package kd.scmc.pm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 行终止状态: whether an entry row is terminated, with the name a report shows for it.
 */
public enum RowTerminateStatusEnum {

	UNROWTERMINATE("A", "正常"),
	ROWTERMINATE("B", "已终止");

	private final String value;
	private final String name;

	RowTerminateStatusEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return ResManager.loadKDString(name, "RowTerminateStatusEnum_" + ordinal(), "scmc-pm-common");
	}

	/** The name of the status with this value; null for a value that is no status. */
	public static String getName(String value) {
		for (RowTerminateStatusEnum status : values()) {
			if (status.value.equals(value)) {
				return status.getName();
			}
		}
		return null;
	}
}
