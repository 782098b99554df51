// Replacement for the supply-chain base module's decimal utilities (kd.mpscmm.msbd): null reads as zero.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

	public static final BigDecimal ZERO = BigDecimal.ZERO;
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal HUNDRED = new BigDecimal(100);

	public static boolean isZero(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	public static boolean isNotZero(BigDecimal value) {
		return !isZero(value);
	}

	/** A blank amount is one not filled in: null or zero. */
	public static boolean isBlank(BigDecimal value) {
		return isZero(value);
	}

	public static boolean isNotBlank(BigDecimal value) {
		return !isBlank(value);
	}

	public static boolean equals(BigDecimal left, BigDecimal right) {
		return notNull(left).compareTo(notNull(right)) == 0;
	}

	public static boolean notEquals(BigDecimal left, BigDecimal right) {
		return !equals(left, right);
	}

	/** Whether the value is above zero. */
	public static boolean largeZero(BigDecimal value) {
		return largeThan(value, ZERO);
	}

	public static boolean lessThan(BigDecimal left, BigDecimal right) {
		return notNull(left).compareTo(notNull(right)) < 0;
	}

	public static boolean largeThan(BigDecimal left, BigDecimal right) {
		return notNull(left).compareTo(notNull(right)) > 0;
	}

	/** The percentage as a fraction. */
	public static BigDecimal div100(BigDecimal value) {
		return notNull(value).divide(HUNDRED, 10, RoundingMode.HALF_UP);
	}

	/** The value grown by the rate (a fraction): value * (1 + rate). */
	public static BigDecimal getByGrowRate(BigDecimal value, BigDecimal rate) {
		return notNull(value).multiply(ONE.add(notNull(rate)));
	}

	/** The value reduced by the rate (a fraction): value * (1 - rate). */
	public static BigDecimal getByReduceRate(BigDecimal value, BigDecimal rate) {
		return notNull(value).multiply(ONE.subtract(notNull(rate)));
	}

	/** A field's value as a decimal; null reads as zero. */
	public static BigDecimal getNotNull(Object value) {
		if (value == null) {
			return ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	private static BigDecimal notNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
