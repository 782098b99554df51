package kd.scmc.pm.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配额计算: quantities of the lines of a quota calculation.
 */
public class QuotaCalculImpHelper {

	/**
	 * The auxiliary quantity of a line: its quantity in its unit, converted into the auxiliary unit by the
	 * conversions of the material's master; zero without an auxiliary unit.
	 */
	public static BigDecimal changeAuxQty(DynamicObject material, DynamicObject auxUnit, DynamicObject unit,
			BigDecimal qty) {
		if (auxUnit == null) {
			return BigDecimal.ZERO;
		}
		DynamicObject master = material.getDynamicObject("masterid");
		return BillQtyAndUnitHelper.getDesQtyConv((Long) master.getPkValue(), unit, qty, auxUnit);
	}
}
