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
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Holds its rows in memory, and every operation reads all of them whatever the cursor and returns
 * a new data set, leaving this one readable; in the host, a data set can be read only once and is
 * used up by its operations, so it must be copied before reuse.
 */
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
			// Each other data set must be a MemoryDataSet or the cast throws, while the host's
			// union takes any data set.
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

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		return new Grouping(fields == null ? new String[0] : fields);
	}

	@Override
	public GroupbyDataSet groupBy() {
		return groupBy(new String[0]);
	}

	@Override
	public JoinDataSet join(DataSet other, JoinType type) {
		// The other data set must be a MemoryDataSet or the cast throws, while the host's join
		// takes any data set.
		return new Join((MemoryDataSet) other, type);
	}

	@Override
	public JoinDataSet leftJoin(DataSet other) {
		return join(other, JoinType.LEFT);
	}

	@Override
	public JoinDataSet rightJoin(DataSet other) {
		return join(other, JoinType.RIGHT);
	}

	@Override
	public DataSet where(String expression) {
		Expr.Node condition = Expr.parse(expression);
		List<Object[]> kept = new ArrayList<>();
		for (Object[] values : rows) {
			if (Expr.isTrue(condition.eval(fields(values)))) {
				kept.add(values);
			}
		}
		return new MemoryDataSet(rowMeta, kept);
	}

	@Override
	public DataSet filter(String expression) {
		return where(expression);
	}

	@Override
	public DataSet addNullField(String... names) {
		Field[] added = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			added[i] = new Field(names[i], DataType.AnyType);
		}
		return addFields(added, new Object[names.length]);
	}

	/** The rows with more columns, each holding its value. */
	public MemoryDataSet addFields(Field[] added, Object[] values) {
		Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + added.length);
		System.arraycopy(added, 0, fields, rowMeta.getFieldCount(), added.length);
		List<Object[]> widened = new ArrayList<>();
		for (Object[] row : rows) {
			Object[] wide = Arrays.copyOf(row, fields.length);
			System.arraycopy(values, 0, wide, row.length, values.length);
			widened.add(wide);
		}
		return new MemoryDataSet(new RowMeta(fields), widened);
	}

	@Override
	public DataSet removeFields(String... names) {
		List<String> removed = Arrays.stream(names).map(name -> name.toLowerCase(Locale.ROOT)).toList();
		List<String> kept = new ArrayList<>();
		for (String name : rowMeta.getFieldNames()) {
			if (!removed.contains(name.toLowerCase(Locale.ROOT))) {
				kept.add(name);
			}
		}
		return select(kept.toArray(new String[0]));
	}

	/** The groups of the rows: the key fields, then one aggregate column per aggregate asked for. */
	private final class Grouping implements GroupbyDataSet {
		private final String[] keys;
		private final List<String[]> aggregates = new ArrayList<>();

		Grouping(String[] keys) {
			this.keys = keys;
		}

		private GroupbyDataSet add(String kind, String field, String alias) {
			aggregates.add(new String[] { kind, field, alias == null ? field : alias });
			return this;
		}

		@Override
		public GroupbyDataSet sum(String field) {
			return add("sum", field, null);
		}

		@Override
		public GroupbyDataSet sum(String field, String alias) {
			return add("sum", field, alias);
		}

		@Override
		public GroupbyDataSet max(String field) {
			return add("max", field, null);
		}

		@Override
		public GroupbyDataSet max(String field, String alias) {
			return add("max", field, alias);
		}

		@Override
		public GroupbyDataSet min(String field) {
			return add("min", field, null);
		}

		@Override
		public GroupbyDataSet min(String field, String alias) {
			return add("min", field, alias);
		}

		@Override
		public GroupbyDataSet count() {
			return add("count", null, "count");
		}

		@Override
		public GroupbyDataSet count(String alias) {
			return add("count", null, alias);
		}

		@Override
		public DataSet finish() {
			int[] keyIndexes = Arrays.stream(keys).mapToInt(rowMeta::getFieldIndex).toArray();
			Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
			for (Object[] values : rows) {
				Object[] group = groups.computeIfAbsent(key(values, keyIndexes), key -> {
					Object[] start = new Object[keys.length + aggregates.size()];
					for (int i = 0; i < keys.length; i++) {
						start[i] = values[keyIndexes[i]];
					}
					return start;
				});
				for (int i = 0; i < aggregates.size(); i++) {
					group[keys.length + i] = aggregate(aggregates.get(i), group[keys.length + i], values);
				}
			}
			Field[] fields = new Field[keys.length + aggregates.size()];
			for (int i = 0; i < keys.length; i++) {
				fields[i] = new Field(rowMeta.getField(keyIndexes[i]).getName(), rowMeta.getField(keyIndexes[i])
						.getDataType());
			}
			for (int i = 0; i < aggregates.size(); i++) {
				String[] aggregate = aggregates.get(i);
				DataType type = "count".equals(aggregate[0]) ? DataType.LongType
						: rowMeta.getField(aggregate[1]).getDataType();
				fields[keys.length + i] = new Field(aggregate[2], type);
			}
			return new MemoryDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
		}

		/** The aggregate so far with the row's value: nulls are passed over; a count counts rows. */
		private Object aggregate(String[] aggregate, Object sofar, Object[] values) {
			if ("count".equals(aggregate[0])) {
				return sofar == null ? 1L : (Long) sofar + 1L;
			}
			Object value = values[rowMeta.getFieldIndex(aggregate[1])];
			if (value == null || sofar == null) {
				return value == null ? sofar : value;
			}
			if ("sum".equals(aggregate[0])) {
				return Expr.arithmetic("+", sofar, value);
			}
			int order = Values.compare(value, sofar);
			return "max".equals(aggregate[0]) == order > 0 ? value : sofar;
		}
	}

	/** A join of this data set (left) with another (right) on pairs of equal fields. */
	private final class Join implements JoinDataSet {
		private final MemoryDataSet right;
		private final JoinType type;
		private final List<String[]> pairs = new ArrayList<>();
		/** The columns to keep, in order: each its side's data set and its select item. */
		private final List<Object[]> selected = new ArrayList<>();

		Join(MemoryDataSet right, JoinType type) {
			this.right = right;
			this.type = type;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			pairs.add(new String[] { leftField, rightField });
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			for (String field : leftFields) {
				selected.add(new Object[] { MemoryDataSet.this, field });
			}
			for (String field : rightFields) {
				selected.add(new Object[] { right, field });
			}
			return this;
		}

		@Override
		public JoinDataSet select(String[] fields) {
			for (String field : fields) {
				String expression = Query.selectItems(field).get(0)[0];
				selected.add(new Object[] { rowMeta.getFieldIndex(expression, false) >= 0 ? MemoryDataSet.this : right,
						field });
			}
			return this;
		}

		@Override
		public DataSet finish() {
			int[] leftKeys = pairs.stream().mapToInt(pair -> rowMeta.getFieldIndex(pair[0])).toArray();
			int[] rightKeys = pairs.stream().mapToInt(pair -> right.rowMeta.getFieldIndex(pair[1])).toArray();
			Map<List<Object>, List<Object[]>> rightByKey = new LinkedHashMap<>();
			for (Object[] values : right.rows) {
				rightByKey.computeIfAbsent(key(values, rightKeys), key -> new ArrayList<>()).add(values);
			}
			List<Object[]> matchedRight = new ArrayList<>();
			List<Object[][]> pairsOfRows = new ArrayList<>();
			for (Object[] values : rows) {
				List<Object> key = key(values, leftKeys);
				List<Object[]> matches = key.contains(null) ? null : rightByKey.get(key);
				if (matches != null) {
					for (Object[] match : matches) {
						pairsOfRows.add(new Object[][] { values, match });
						matchedRight.add(match);
					}
				} else if (type == JoinType.LEFT || type == JoinType.FULL) {
					pairsOfRows.add(new Object[][] { values, null });
				}
			}
			if (type == JoinType.RIGHT || type == JoinType.FULL) {
				for (Object[] values : right.rows) {
					if (matchedRight.stream().noneMatch(match -> match == values)) {
						pairsOfRows.add(new Object[][] { null, values });
					}
				}
			}
			List<Object[]> items = new ArrayList<>();
			for (Object[] field : selected) {
				items.addAll(side((MemoryDataSet) field[0], (String) field[1]));
			}
			List<Object[]> joined = new ArrayList<>();
			for (Object[][] pair : pairsOfRows) {
				Object[] row = new Object[items.size()];
				for (int i = 0; i < row.length; i++) {
					Object[] item = items.get(i);
					Object[] values = item[0] == MemoryDataSet.this ? pair[0] : pair[1];
					row[i] = values == null ? null : ((Expr.Node) item[1]).eval(((MemoryDataSet) item[0]).fields(values));
				}
				joined.add(row);
			}
			Field[] fields = new Field[items.size()];
			for (int i = 0; i < fields.length; i++) {
				Object[] item = items.get(i);
				MemoryDataSet side = (MemoryDataSet) item[0];
				int source = side.rowMeta.getFieldIndex((String) item[2], false);
				DataType type = source >= 0 ? side.rowMeta.getField(source).getDataType() : typeOf(joined, i);
				fields[i] = new Field((String) item[3], type);
			}
			return new MemoryDataSet(new RowMeta(fields), joined);
		}

		/** The select items of one side: its data set, the parsed expression, the expression and the alias. */
		private List<Object[]> side(MemoryDataSet data, String field) {
			List<Object[]> items = new ArrayList<>();
			for (String[] item : Query.selectItems(field)) {
				items.add(new Object[] { data, Expr.parse(item[0]), item[0], item[1] });
			}
			return items;
		}
	}

	@Override
	public int count(String field, boolean distinct) {
		int index = rowMeta.getFieldIndex(field);
		return distinct ? (int) rows.stream().map(row -> row[index]).distinct().count() : rows.size();
	}
}
