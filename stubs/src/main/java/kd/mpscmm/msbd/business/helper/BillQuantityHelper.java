// Replacement for the supply-chain base module's bill quantity helper (kd.mpscmm.msbd): converts a quantity of a
// material from one of its units to another through its base unit (the baseunit of its bd_material record). A unit's
// conversion is a record of bd_multimeasureunit (materialid, measureunitid, numerator, denominator): one of the unit
// makes numerator / denominator of the base unit. The result is rounded to the target unit's precision and rounding
// type (bd_measureunits: precision, precisionaccount "2" down, "3" up, otherwise half up); a unit without a
// conversion, or a missing unit, gives zero.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillQuantityHelper {

	/** The quantity of the material in the source unit, in the target unit. */
	public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		BigDecimal qty = srcQty == null ? BigDecimal.ZERO : srcQty;
		if (srcUnit == null || desUnit == null) {
			return BigDecimal.ZERO;
		}
		int precision = desUnit.getInt("precision");
		RoundingMode roundingMode = getRoundingMode(desUnit.getString("precisionaccount"));
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return qty.setScale(precision, roundingMode);
		}
		BigDecimal[] src = getConversion(materialId, srcUnit.getPkValue());
		BigDecimal[] des = getConversion(materialId, desUnit.getPkValue());
		if (src == null || des == null) {
			return BigDecimal.ZERO.setScale(precision);
		}
		// qty * (src numerator / src denominator) base units, divided by (des numerator / des denominator)
		return qty.multiply(src[0]).multiply(des[1]).divide(src[1].multiply(des[0]), precision, roundingMode);
	}

	/** Numerator and denominator of one unit in base units: one to one for the base unit; null where none is kept. */
	private static BigDecimal[] getConversion(Long materialId, Object unitId) {
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
		DynamicObject baseUnit = material == null ? null : material.getDynamicObject("baseunit");
		if (baseUnit != null && baseUnit.getPkValue().equals(unitId)) {
			return new BigDecimal[] { BigDecimal.ONE, BigDecimal.ONE };
		}
		QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "=", unitId));
		DynamicObjectCollection conversions = QueryServiceHelper.query("bd_multimeasureunit", "numerator,denominator",
				new QFilter[] { filter });
		if (conversions.isEmpty() || conversions.get(0).getBigDecimal("numerator").signum() == 0
				|| conversions.get(0).getBigDecimal("denominator").signum() == 0) {
			return null;
		}
		return new BigDecimal[] { conversions.get(0).getBigDecimal("numerator"),
				conversions.get(0).getBigDecimal("denominator") };
	}

	private static RoundingMode getRoundingMode(String precisionAccount) {
		if ("3".equals(precisionAccount)) {
			return RoundingMode.UP;
		} else if ("2".equals(precisionAccount)) {
			return RoundingMode.DOWN;
		}
		return RoundingMode.HALF_UP;
	}
}
