package kd.scmc.pm.enums;

/**
 * 单位换算方向: which way a material's quantities follow each other between its inventory (base) unit and its
 * second (auxiliary) unit; a material master holds it in "unitconvertdir". UINV_U2ND: the auxiliary quantity follows
 * the base quantity; U2ND_UINV: the base quantity follows the auxiliary quantity; UINVANDU2ND: both ways.
 */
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
