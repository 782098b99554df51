// Stand-in for the host platform's filter function (kd.bos): keeps the rows it passes.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FilterFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	protected RowMeta sourceRowMeta;

	public abstract boolean test(RowX row);

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	public void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}
}
