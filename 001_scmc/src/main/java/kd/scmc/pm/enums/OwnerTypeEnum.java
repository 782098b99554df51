package kd.scmc.pm.enums;

/**
 * 货主类型: who owns the goods of an entry row, named by the entity of its owner: an organisation (bos_org) or a
 * supplier (bd_supplier), as for consignment (VMI).
 */
public enum OwnerTypeEnum {

	OWNERTYPE_ORG("bos_org"),
	OWNERTYPE_SUPPLIER("bd_supplier");

	private final String value;

	OwnerTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
