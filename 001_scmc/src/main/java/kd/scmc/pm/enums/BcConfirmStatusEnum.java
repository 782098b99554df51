package kd.scmc.pm.enums;

/**
 * 供应商确认状态: the supplier's answer to a change of an order row.
 */
public enum BcConfirmStatusEnum {

	UNCONFIRMED("A"),
	CONFIRMED("B"),
	REFUSED("C");

	private final String value;

	BcConfirmStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
