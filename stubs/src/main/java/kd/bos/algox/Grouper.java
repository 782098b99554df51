// Stand-in for the host platform's grouping of a distributed data set (kd.bos): aggregates by the group fields, or a
// function over each group's rows.
package kd.bos.algox;

public interface Grouper {

	DataSetX sum(String field);

	DataSetX max(String field, String alias);

	DataSetX min(String field, String alias);

	DataSetX reduceGroup(GroupReduceFunction function);
}
