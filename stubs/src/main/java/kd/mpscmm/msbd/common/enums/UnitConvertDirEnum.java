// Replacement for the supply-chain base module's unit conversion direction (kd.mpscmm.msbd): the values of a material
// master's "unitconvertdir", the same as the purchase app's kd.scmc.pm.enums.UnitConvertDirEnum.
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {

	UINV_U2ND("A"),
	U2ND_UINV("B"),
	UINVANDU2ND("C");

	private final String value;

	UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
