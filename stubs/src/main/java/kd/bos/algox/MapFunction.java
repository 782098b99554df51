// Stand-in for the host platform's map function (kd.bos): one output row for each row, described by its result row
// meta.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	protected RowMeta sourceRowMeta;

	public abstract RowX map(RowX row);

	public abstract RowMeta getResultRowMeta();

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	public void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}
}
