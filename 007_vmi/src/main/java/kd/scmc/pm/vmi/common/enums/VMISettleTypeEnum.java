package kd.scmc.pm.vmi.common.enums;

/**
 * VMI结算类型: how a settlement was started, real time on the transfer bill's audit, by the cycle task or by hand.
 */
public enum VMISettleTypeEnum {

	REALTIME("A", "实时结算"),
	CYCLE("B", "周期结算"),
	MANUAL("C", "手工结算");

	private final String value;
	private final String name;

	VMISettleTypeEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
