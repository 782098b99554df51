// Stand-in for the host platform's data set column type (kd.bos).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {

	public static final DataType StringType = new DataType("String");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType LongType = new DataType("Long");
	public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	protected DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The type of a value, as the host types a column by what it holds. */
	public static DataType of(Object value) {
		if (value instanceof String) {
			return StringType;
		} else if (value instanceof Integer) {
			return IntegerType;
		} else if (value instanceof Long) {
			return LongType;
		} else if (value instanceof BigDecimal) {
			return BigDecimalType;
		} else if (value instanceof Boolean) {
			return BooleanType;
		} else if (value instanceof Date) {
			return DateType;
		}
		return AnyType;
	}

	@Override
	public String toString() {
		return name;
	}
}
