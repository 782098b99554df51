// Part of the host platform stand-in (kd.bos): the distributed data set, its rows in memory as a MemoryDataSet. A
// data set made by a grouping's aggregates remembers its grouping, so that a further sum adds an aggregate to it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Runs each operation at once on rows in memory and returns a new data set. The host's distributed
 * data set only builds a job, which runs when its session is committed.
 */
public class MemoryDataSetX implements DataSetX {

	private final MemoryDataSet data;
	private final MemoryDataSetX groupSource;
	private final String[] groupKeys;
	private final List<String[]> aggregates;

	public MemoryDataSetX(DataSet data) {
		this(data, null, null, List.of());
	}

	private MemoryDataSetX(DataSet data, MemoryDataSetX groupSource, String[] groupKeys, List<String[]> aggregates) {
		this.data = (MemoryDataSet) data;
		this.groupSource = groupSource;
		this.groupKeys = groupKeys;
		this.aggregates = aggregates;
	}

	/** The rows as a data set of the host's algorithm context. */
	public DataSet toDataSet() {
		return data.copy();
	}

	@Override
	public RowMeta getRowMeta() {
		return data.getRowMeta();
	}

	@Override
	public DataSetX select(String[] items) {
		return new MemoryDataSetX(data.select(items));
	}

	@Override
	public DataSetX filter(String expression) {
		return new MemoryDataSetX(data.where(expression));
	}

	@Override
	public DataSetX filter(FilterFunction function) {
		function.setSourceRowMeta(getRowMeta());
		List<Object[]> kept = new ArrayList<>();
		for (Object[] values : data.rows()) {
			if (function.test(new RowX(values.clone()))) {
				kept.add(values);
			}
		}
		return new MemoryDataSetX(new MemoryDataSet(getRowMeta(), kept));
	}

	@Override
	public DataSetX map(MapFunction function) {
		function.setSourceRowMeta(getRowMeta());
		List<Object[]> mapped = new ArrayList<>();
		for (Object[] values : data.rows()) {
			mapped.add(function.map(new RowX(values.clone())).values());
		}
		return new MemoryDataSetX(new MemoryDataSet(function.getResultRowMeta(), mapped));
	}

	@Override
	public DataSetX reduceGroup(GroupReduceFunction function) {
		return reduce(new DataSet[] { data }, function);
	}

	/** Runs the function over each group that has rows; the rows it collects make the new data set. */
	private DataSetX reduce(DataSet[] groups, GroupReduceFunction function) {
		function.setSourceRowMeta(getRowMeta());
		RowMeta resultMeta = function.getResultRowMeta();
		List<Object[]> collected = new ArrayList<>();
		Collector collector = row -> collected.add(row.values());
		for (DataSet group : groups) {
			List<RowX> rows = new ArrayList<>();
			((MemoryDataSet) group).rows().forEach(values -> rows.add(new RowX(values.clone())));
			if (!rows.isEmpty()) {
				function.reduce(rows, collector);
			}
		}
		return new MemoryDataSetX(new MemoryDataSet(resultMeta, collected));
	}

	@Override
	public Grouper groupBy(String[] fields) {
		return new Grouper() {
			@Override
			public DataSetX sum(String field) {
				return aggregate(MemoryDataSetX.this, fields, List.<String[]>of(new String[] { "sum", field, field }));
			}

			@Override
			public DataSetX max(String field, String alias) {
				return aggregate(MemoryDataSetX.this, fields, List.<String[]>of(new String[] { "max", field, alias }));
			}

			@Override
			public DataSetX min(String field, String alias) {
				return aggregate(MemoryDataSetX.this, fields, List.<String[]>of(new String[] { "min", field, alias }));
			}

			@Override
			public DataSetX reduceGroup(GroupReduceFunction function) {
				return reduce(data.splitByGroup(fields), function);
			}
		};
	}

	@Override
	public DataSetX sum(String field) {
		List<String[]> more = new ArrayList<>(aggregates);
		more.add(new String[] { "sum", field, field });
		return groupSource == null ? aggregate(this, new String[0], more) : aggregate(groupSource, groupKeys, more);
	}

	private static DataSetX aggregate(MemoryDataSetX source, String[] keys, List<String[]> aggregates) {
		GroupbyDataSet grouping = source.data.groupBy(keys);
		for (String[] aggregate : aggregates) {
			if ("sum".equals(aggregate[0])) {
				grouping = grouping.sum(aggregate[1], aggregate[2]);
			} else if ("max".equals(aggregate[0])) {
				grouping = grouping.max(aggregate[1], aggregate[2]);
			} else {
				grouping = grouping.min(aggregate[1], aggregate[2]);
			}
		}
		return new MemoryDataSetX(grouping.finish(), source, keys, aggregates);
	}

	@Override
	public DataSetX orderBy(String[] fields) {
		return new MemoryDataSetX(data.orderBy(fields));
	}

	@Override
	public DataSetX union(DataSetX other) {
		// The other data set must be a MemoryDataSetX or the cast throws, while the host's union
		// takes any distributed data set.
		return new MemoryDataSetX(data.union(((MemoryDataSetX) other).data));
	}

	@Override
	public DataSetX addFields(Field[] fields, Object[] values) {
		return new MemoryDataSetX(data.addFields(fields, values));
	}

	@Override
	public DataSetX removeFields(String[] fields) {
		return new MemoryDataSetX(data.removeFields(fields));
	}

	@Override
	public JoinDataSetX leftJoin(DataSetX other) {
		JoinDataSet join = data.join(((MemoryDataSetX) other).data, JoinType.LEFT);
		return new JoinDataSetX() {
			@Override
			public JoinDataSetX on(String leftField, String rightField) {
				join.on(leftField, rightField);
				return this;
			}

			@Override
			public DataSetX select(String[] leftFields, String[] rightFields) {
				return new MemoryDataSetX(join.select(leftFields, rightFields).finish());
			}
		};
	}

	@Override
	public String toString() {
		return Arrays.toString(getRowMeta().getFieldNames()) + " " + data.rows().size() + " rows";
	}
}
