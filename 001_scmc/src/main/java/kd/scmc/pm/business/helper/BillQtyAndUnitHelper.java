package kd.scmc.pm.business.helper;

import java.math.RoundingMode;

/**
 * 数量与单位: quantities and units of bill rows.
 */
public class BillQtyAndUnitHelper {

	/** 舍入类型 "2": round down */
	private static final String PRECISION_DOWN = "2";
	/** 舍入类型 "3": round up */
	private static final String PRECISION_UP = "3";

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
}
