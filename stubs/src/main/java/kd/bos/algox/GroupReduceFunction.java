// Stand-in for the host platform's group reduce function (kd.bos): it gets the rows of one group (all rows where the
// data set is not grouped) and collects its output rows, described by its result row meta.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	protected RowMeta sourceRowMeta;

	public abstract void reduce(Iterable<RowX> values, Collector collector);

	public abstract RowMeta getResultRowMeta();

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	public void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}
}
