package kd.scmc.pm.common.om.enums;

/**
 * 投料方式: how an outsourcing transaction type feeds its components; by the outsourcing BOM, entered by hand, or as outsourcing parts; each makes a component list.
 */
public enum FeedTypeEnum {
	ZBOM("A"),
	SGLR("B"),
	JWWJ("E");

	private final String code;

	FeedTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
