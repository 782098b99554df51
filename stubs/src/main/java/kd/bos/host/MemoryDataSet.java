// Part of the host platform stand-in (kd.bos): the data set of the host's algorithm context, its rows in memory.
// Reading it with hasNext/next moves a cursor; the operations work on all its rows and make new data sets.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemoryDataSet implements DataSet {

	private final RowMeta rowMeta;
	private final List<Object[]> rows;
	private int cursor;

	public MemoryDataSet(RowMeta rowMeta, List<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	/** A data set of query rows, each column typed by the first value it holds. */
	public static MemoryDataSet of(String[] names, List<Object[]> rows) {
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			DataType type = DataType.AnyType;
			for (Object[] row : rows) {
				if (row[i] != null) {
					type = DataType.of(row[i]);
					break;
				}
			}
			fields[i] = new Field(names[i], type);
		}
		return new MemoryDataSet(new RowMeta(fields), rows);
	}

	public List<Object[]> rows() {
		return rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return row(rows.get(cursor++));
	}

	private Row row(Object[] values) {
		return new Row() {
			@Override
			public Object get(int index) {
				return values[index];
			}

			@Override
			public Object get(String field) {
				return values[rowMeta.getFieldIndex(field)];
			}

			@Override
			public int size() {
				return values.length;
			}
		};
	}

	/** Reads a column of the row by name. */
	private Function<String, Object> fields(Object[] values) {
		return name -> values[rowMeta.getFieldIndex(name)];
	}

	@Override
	public DataSet copy() {
		return new MemoryDataSet(rowMeta, new ArrayList<>(rows));
	}

	@Override
	public DataSet select(String... items) {
		List<String[]> parsed = new ArrayList<>();
		for (String item : items) {
			parsed.addAll(Query.selectItems(item));
		}
		List<Expr.Node> columns = new ArrayList<>();
		for (String[] item : parsed) {
			columns.add(Expr.parse(item[0]));
		}
		List<Object[]> selected = new ArrayList<>();
		for (Object[] values : rows) {
			Function<String, Object> fields = fields(values);
			selected.add(columns.stream().map(column -> column.eval(fields)).toArray());
		}
		Field[] fields = new Field[parsed.size()];
		for (int i = 0; i < fields.length; i++) {
			String expression = parsed.get(i)[0];
			int source = rowMeta.getFieldIndex(expression, false);
			DataType type = source >= 0 ? rowMeta.getField(source).getDataType() : typeOf(selected, i);
			fields[i] = new Field(parsed.get(i)[1], type);
		}
		return new MemoryDataSet(new RowMeta(fields), selected);
	}

	private static DataType typeOf(List<Object[]> rows, int column) {
		for (Object[] row : rows) {
			if (row[column] != null) {
				return DataType.of(row[column]);
			}
		}
		return DataType.AnyType;
	}

	@Override
	public DataSet distinct() {
		Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
		for (Object[] values : rows) {
			unique.putIfAbsent(key(values, null), values);
		}
		return new MemoryDataSet(rowMeta, new ArrayList<>(unique.values()));
	}

	@Override
	public DataSet union(DataSet... others) {
		List<Object[]> all = new ArrayList<>(rows);
		for (DataSet other : others) {
			all.addAll(((MemoryDataSet) other).rows);
		}
		return new MemoryDataSet(rowMeta, all);
	}

	@Override
	public DataSet orderBy(String[] fields) {
		List<Object[]> sorted = new ArrayList<>(rows);
		List<Expr.Node> keys = new ArrayList<>();
		List<Boolean> descending = new ArrayList<>();
		for (String field : fields) {
			String text = field.trim();
			descending.add(text.toLowerCase(Locale.ROOT).endsWith(" desc"));
			keys.add(Expr.parse(text.replaceAll("(?i)\\s+(asc|desc)$", "")));
		}
		sorted.sort((a, b) -> {
			for (int i = 0; i < keys.size(); i++) {
				int order = Values.compareNullable(keys.get(i).eval(fields(a)), keys.get(i).eval(fields(b)));
				if (order != 0) {
					return descending.get(i) ? -order : order;
				}
			}
			return 0;
		});
		return new MemoryDataSet(rowMeta, sorted);
	}

	@Override
	public DataSet[] splitByGroup(String[] fields) {
		int[] indexes = Arrays.stream(fields).mapToInt(rowMeta::getFieldIndex).toArray();
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] values : rows) {
			groups.computeIfAbsent(key(values, indexes), key -> new ArrayList<>()).add(values);
		}
		return groups.values().stream().map(group -> new MemoryDataSet(rowMeta, group)).toArray(DataSet[]::new);
	}

	/** The values of the columns (all where indexes is null) as a key: numbers by value, whatever their scale. */
	static List<Object> key(Object[] values, int[] indexes) {
		List<Object> key = new ArrayList<>();
		int count = indexes == null ? values.length : indexes.length;
		for (int i = 0; i < count; i++) {
			Object value = Values.plain(values[indexes == null ? i : indexes[i]]);
			if (value instanceof Number) {
				value = Values.toBigDecimal(value).stripTrailingZeros();
				value = ((BigDecimal) value).signum() == 0 ? BigDecimal.ZERO : value;
			}
			key.add(value);
		}
		return key;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public void close() {
		cursor = rows.size();
	}

}
