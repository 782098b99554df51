package kd.scmc.pm.enums;

/**
 * 换算方式: a direct rate converts the settlement currency into the local one by multiplying, an indirect rate by
 * dividing.
 */
public enum ExchangeTypeEnum {

	DIRECT("0"),
	INDIRECT("1");

	private final String value;

	ExchangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static boolean isIndirectRate(Object exchangeType) {
		return INDIRECT.value.equals(exchangeType);
	}
}
