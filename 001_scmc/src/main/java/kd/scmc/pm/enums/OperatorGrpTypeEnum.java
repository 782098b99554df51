package kd.scmc.pm.enums;

/**
 * 业务组类型: what kind of business group an operator group is.
 */
public enum OperatorGrpTypeEnum {

	PURCHASEGRP("CGZ"),
	SALEGRP("XSZ"),
	INVENTORYGRP("KCZ");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
