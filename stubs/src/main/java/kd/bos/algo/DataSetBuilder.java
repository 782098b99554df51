// Stand-in for the host platform's data set builder (kd.bos): rows appended in memory, then made a data set.
package kd.bos.algo;

public interface DataSetBuilder {

	DataSetBuilder append(Object[] values);

	DataSet build();
}
