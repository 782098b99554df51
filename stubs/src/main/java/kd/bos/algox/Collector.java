// Stand-in for the host platform's collector of a function's output rows (kd.bos).
package kd.bos.algox;

public interface Collector {

	void collect(RowX row);
}
