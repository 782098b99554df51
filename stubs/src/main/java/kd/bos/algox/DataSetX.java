// Stand-in for the host platform's distributed data set (kd.bos), in memory: each operation makes a new data set of
// all the rows; functions run over the rows (reduceGroup over all of them as one group where the set is not grouped).
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public interface DataSetX {

	RowMeta getRowMeta();

	/** The columns of the select items: field names or expressions, each with an optional alias. */
	DataSetX select(String[] items);

	DataSetX filter(String expression);

	DataSetX filter(FilterFunction function);

	DataSetX map(MapFunction function);

	DataSetX reduceGroup(GroupReduceFunction function);

	Grouper groupBy(String[] fields);

	/** The sum of the field added to the aggregates of a grouped data set; over all rows where it is not grouped. */
	DataSetX sum(String field);

	DataSetX orderBy(String[] fields);

	DataSetX union(DataSetX other);

	DataSetX addFields(Field[] fields, Object[] values);

	DataSetX removeFields(String[] fields);

	JoinDataSetX leftJoin(DataSetX other);
}
