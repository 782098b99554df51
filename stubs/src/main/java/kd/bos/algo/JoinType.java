// Stand-in for the host platform's kind of join of two data sets (kd.bos).
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL
}
