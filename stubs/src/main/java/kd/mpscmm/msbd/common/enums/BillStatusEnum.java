// Replacement for the supply-chain base module's bill status (kd.mpscmm.msbd): saved, submitted, audited.
package kd.mpscmm.msbd.common.enums;

public enum BillStatusEnum {

	SAVE("A"),
	SUBMIT("B"),
	AUDIT("C");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
