// Stand-in for the host platform's row of a distributed data set (kd.bos): values by index, read as the kind asked.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class RowX implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	public RowX(Object[] values) {
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public int size() {
		return values.length;
	}

	/** The values of the row, in the order of its columns. */
	public Object[] values() {
		return values;
	}

	public String getString(int index) {
		Object value = values[index];
		return value == null ? null : value.toString();
	}

	public BigDecimal getBigDecimal(int index) {
		return Values.toBigDecimal(values[index]);
	}

	public Integer getInteger(int index) {
		Object value = values[index];
		return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
	}

	public Long getLong(int index) {
		Object value = Values.plain(values[index]);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public Date getDate(int index) {
		return (Date) values[index];
	}
}
