package kd.scmc.pm.vmi.common.enums;

/**
 * VMI执行状态: how far a transfer bill row's settlement has gone (its excutedstatus).
 */
public enum VMISettleExcutedStatusEnum {

	UNEXCUTED("A", "未执行"),
	EXCUTION("B", "执行中"),
	EXCUTEDSUCCESS("C", "已执行");

	private final String value;
	private final String name;

	VMISettleExcutedStatusEnum(String value, String name) {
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
