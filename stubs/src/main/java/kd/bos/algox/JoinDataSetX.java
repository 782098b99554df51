// Stand-in for the host platform's join of two distributed data sets (kd.bos): the pairs of fields to match and the
// columns to keep of each side.
package kd.bos.algox;

public interface JoinDataSetX {

	JoinDataSetX on(String leftField, String rightField);

	DataSetX select(String[] leftFields, String[] rightFields);
}
