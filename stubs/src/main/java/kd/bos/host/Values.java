// Part of the host platform stand-in (kd.bos): how the host compares the values of fields, filters and data set
// expressions. Numbers compare by value whatever their class, a referenced object by its id, a number held as
// text with a number, and a boolean with the '1' or '0' the host's tables hold it as.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

	private Values() {
	}

	/** The value as the host stores it for comparing: a referenced object gives its id. */
	public static Object plain(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(value.toString().trim());
	}

	public static boolean isNumber(Object value) {
		return value instanceof Number;
	}

	public static boolean equal(Object left, Object right) {
		left = plain(left);
		right = plain(right);
		if (left == null || right == null) {
			return left == right;
		}
		if (left instanceof Number || right instanceof Number) {
			BigDecimal a = number(left);
			BigDecimal b = number(right);
			return a != null && b != null && a.compareTo(b) == 0;
		}
		if (left instanceof Date && right instanceof Date) {
			return ((Date) left).getTime() == ((Date) right).getTime();
		}
		if (left instanceof Boolean || right instanceof Boolean) {
			return flag(left).equals(flag(right));
		}
		return Objects.equals(left, right) || left.toString().equals(right.toString());
	}

	/** A yes or no as the host's database holds it: "1" or "0". */
	private static String flag(Object value) {
		return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
	}

	/** The order of two values that are not null: numbers by value, dates by time, others by their text. */
	public static int compare(Object left, Object right) {
		left = plain(left);
		right = plain(right);
		if (left instanceof Number || right instanceof Number) {
			BigDecimal a = number(left);
			BigDecimal b = number(right);
			if (a != null && b != null) {
				return a.compareTo(b);
			}
		}
		if (left instanceof Date && right instanceof Date) {
			return ((Date) left).compareTo((Date) right);
		}
		if (left instanceof Boolean && right instanceof Boolean) {
			return ((Boolean) left).compareTo((Boolean) right);
		}
		return left.toString().compareTo(right.toString());
	}

	/** Orders nulls first, as the host's sorts do. */
	public static int compareNullable(Object left, Object right) {
		if (left == null || right == null) {
			return left == null ? (right == null ? 0 : -1) : 1;
		}
		return compare(left, right);
	}

	private static BigDecimal number(Object value) {
		if (value instanceof Number || value instanceof Boolean) {
			return toBigDecimal(value);
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
