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

	@Override
	default Iterator<Row> iterator() {
		return this;
	}

	@Override
	void close();
}
