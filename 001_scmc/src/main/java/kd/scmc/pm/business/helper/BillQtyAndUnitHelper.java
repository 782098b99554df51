package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;

/**
 * 数量与单位: quantities and units of bill rows. A unit (bd_measureunits) rounds quantities to its precision
 * ("precision") by its rounding type ("precisionaccount"); a material's quantities convert between its units as the
 * supply-chain base module's BillQuantityHelper converts them.
 */
public class BillQtyAndUnitHelper {

	private static final String BD_MEASUREUNITS = "bd_measureunits";
	/** 精度 */
	private static final String PRECISION = "precision";
	/** 舍入类型 */
	private static final String PRECISIONACCOUNT = "precisionaccount";
	/** 舍入类型 "2": round down */
	private static final String PRECISION_DOWN = "2";
	/** 舍入类型 "3": round up */
	private static final String PRECISION_UP = "3";
	/** Precision where a row has no unit. */
	private static final int DEFAULT_PRECISION = 10;

	/**
	 * How a unit rounds quantities, from its rounding type (precisionaccount): "2" down, "3" up, otherwise half up.
	 */
	public static RoundingMode getUnitRoundingMode(String precisionAccount) {
		if (PRECISION_UP.equals(precisionAccount)) {
			return RoundingMode.UP;
		} else if (PRECISION_DOWN.equals(precisionAccount)) {
			return RoundingMode.DOWN;
		}
		return RoundingMode.HALF_UP;
	}

	/**
	 * How the unit rounds quantities; half up where there is no unit.
	 */
	public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
		return getUnitRoundingMode(unit == null ? null : unit.getString(PRECISIONACCOUNT));
	}

	/**
	 * The number of decimals the unit keeps.
	 */
	public static int getPrecision(DynamicObject unit) {
		return unit == null ? DEFAULT_PRECISION : unit.getInt(PRECISION);
	}

	/**
	 * How the unit rounds quantities, as the rounding constant of BigDecimal.setScale(int, int).
	 */
	@SuppressWarnings("deprecation")
	public static int getPrecisionType(DynamicObject unit) {
		switch (getUnitRoundingMode(unit)) {
		case UP:
			return BigDecimal.ROUND_UP;
		case DOWN:
			return BigDecimal.ROUND_DOWN;
		default:
			return BigDecimal.ROUND_HALF_UP;
		}
	}

	/**
	 * The quantity of the material (its master's id) in the source unit, converted into the target unit and rounded
	 * to the target unit.
	 */
	public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		return BillQuantityHelper.getDesQtyConv(materialId, srcUnit, srcQty, desUnit);
	}

	/**
	 * As getDesQtyConv, the source unit given by its id.
	 */
	public static BigDecimal getDesQtyConv(Long materialId, Long srcUnitId, BigDecimal srcQty, DynamicObject desUnit) {
		DynamicObject srcUnit = BusinessDataServiceHelper.loadSingleFromCache(srcUnitId, BD_MEASUREUNITS);
		return getDesQtyConv(materialId, srcUnit, srcQty, desUnit);
	}
}
