// Stand-in for the host platform's grouped data set (kd.bos): the aggregates asked for, worked out by finish, one row
// per group (the group's key columns, then the aggregates under their field names or aliases).
package kd.bos.algo;

public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet max(String field, String alias);

	GroupbyDataSet min(String field);

	GroupbyDataSet min(String field, String alias);

	GroupbyDataSet count();

	GroupbyDataSet count(String alias);

	DataSet finish();
}
