// Stand-in for the host platform's conversion link (kd.bos): a target row (id) and the source row it was made from
// (sId).
package kd.bos.entity.botp.runtime;

public class BFRow {

	private final BFRowId id;
	private final BFRowId sId;

	public BFRow(BFRowId id, BFRowId sId) {
		this.id = id;
		this.sId = sId;
	}

	public BFRowId getId() {
		return id;
	}

	public BFRowId getSId() {
		return sId;
	}

	@Override
	public String toString() {
		return sId + "->" + id;
	}
}
