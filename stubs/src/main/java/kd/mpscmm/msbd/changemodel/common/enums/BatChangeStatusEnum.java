// Replacement for the supply-chain base module's batch change row status (kd.mpscmm.msbd): a change row is normal
// until it has taken effect.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BatChangeStatusEnum {

	NORMAL("A"),
	EFFECTED("B");

	private final String value;

	BatChangeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
