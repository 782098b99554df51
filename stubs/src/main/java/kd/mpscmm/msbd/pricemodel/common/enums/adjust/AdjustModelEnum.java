// Replacement for the price model's ways of adjusting prices (kd.mpscmm.msbd): adjustment bills made in a batch.
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

public enum AdjustModelEnum {

	BATCH("B");

	private final String value;

	AdjustModelEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
