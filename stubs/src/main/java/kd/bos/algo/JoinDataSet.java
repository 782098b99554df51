// Stand-in for the host platform's join of two data sets (kd.bos): the pairs of fields to match, the columns to keep
// of each side ("field" or "field as alias"), made a data set by finish.
package kd.bos.algo;

public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	/** The columns of both sides: each field of the left side where it has one, else of the right. */
	JoinDataSet select(String[] fields);

	DataSet finish();
}
