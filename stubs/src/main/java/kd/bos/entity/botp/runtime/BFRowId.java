// Stand-in for the host platform's conversion link row id (kd.bos): one bill row, by the table of its entry, the row's
// id, its bill's id and the table of its bill's header.
package kd.bos.entity.botp.runtime;

public class BFRowId {

	private final Long tableId;
	private final Long entryId;
	private final Long billId;
	private final Long mainTableId;

	public BFRowId(Long tableId, Long entryId, Long billId, Long mainTableId) {
		this.tableId = tableId;
		this.entryId = entryId;
		this.billId = billId;
		this.mainTableId = mainTableId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	@Override
	public String toString() {
		return tableId + "/" + billId + "/" + entryId;
	}
}
