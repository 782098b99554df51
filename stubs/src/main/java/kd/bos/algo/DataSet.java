// Stand-in for the host platform's data set (kd.bos): rows in memory, read once through hasNext/next or a for loop;
// the operations make new data sets from all its rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	DataSet copy();

	/** The columns of the select items: field names or expressions, each with an optional alias. */
	DataSet select(String... items);

	DataSet distinct();

	DataSet union(DataSet... others);

	DataSet orderBy(String[] fields);

	/** One data set per distinct value of the fields, in the order the values first come. */
	DataSet[] splitByGroup(String[] fields);

	boolean isEmpty();

	/** The rows grouped by the fields (no fields: one group of all rows), for the aggregates asked of it. */
	GroupbyDataSet groupBy(String[] fields);

	GroupbyDataSet groupBy();

	JoinDataSet join(DataSet other, JoinType type);

	JoinDataSet leftJoin(DataSet other);

	JoinDataSet rightJoin(DataSet other);

	/** The rows for which the expression holds. */
	DataSet where(String expression);

	DataSet filter(String expression);

	/** The rows with more columns that hold null. */
	DataSet addNullField(String... fields);

	DataSet removeFields(String... fields);

	@Override
	default Iterator<Row> iterator() {
		return this;
	}

	@Override
	void close();

	/** The number of rows, or of distinct values of the field. */
	int count(String field, boolean distinct);
}
