// Stand-in for the host platform's table of a bill in conversion links (kd.bos): its id, the bill's entity and the
// entity key the table holds (the bill's own for its header, an entry's for that entry).
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private final Long tableId;
	private final String entityNumber;
	private final String entityKey;

	public TableDefine(Long tableId, String entityNumber, String entityKey) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}
}
