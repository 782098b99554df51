// Replacement for the supply-chain base module's bill creation types (kd.mpscmm.msbd): a bill made by an import.
package kd.mpscmm.msbd.common.enums;

public enum BillCreTypeEnum {

	IMPORTNEW("1");

	private final String value;

	BillCreTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
