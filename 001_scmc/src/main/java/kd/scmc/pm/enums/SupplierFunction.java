package kd.scmc.pm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 供应商职能: what a supplier may be used for. A supplier's "bizfunction" holds the values of its functions as
 * ",1,2,".
 */
public enum SupplierFunction {

	PURCHASE("1", "采购"),
	DELIVER("2", "供货"),
	INVOICE("3", "结算"),
	RECEIVE("4", "收款");

	private final String value;
	private final String name;

	SupplierFunction(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return ResManager.loadKDString(name, "SupplierFunction_" + ordinal(), "scmc-pm-common");
	}
}
