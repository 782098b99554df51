package kd.scmc.pm.vmi.common.enums;

/**
 * VMI结算结果: the outcome a settle record keeps, of its settlement or of its reversal.
 */
public enum VMISettleResultEnum {

	SETTLESCUESS("A", "结算成功"),
	SETTLEFAIL("B", "结算失败"),
	WARNNING("C", "警告"),
	REVERSESUCCESS("D", "反结算成功"),
	REVERSEFAIL("E", "反结算失败");

	private final String value;
	private final String name;

	VMISettleResultEnum(String value, String name) {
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
