package kd.scmc.pm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 物料类型: the kind of a material, with the name a report shows for it.
 */
public enum MaterialTypeEnum {

	REGULAR("1", "常规"),
	VIRTUAL("2", "虚拟"),
	KIT("3", "套件"),
	CONFIGURABLE("4", "可配置件"),
	FEATURE("5", "特征件"),
	ASSET("6", "资产"),
	EXPENSE("7", "费用"),
	ASSETCLASS("8", "资产类"),
	SERVICE("9", "服务");

	private final String value;
	private final String name;

	MaterialTypeEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/** The name of the kind with this value; null for a value that is no kind. */
	public static String getName(String value) {
		for (MaterialTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return ResManager.loadKDString(type.name, "MaterialTypeEnum_" + type.ordinal(), "scmc-pm-common");
			}
		}
		return null;
	}
}
