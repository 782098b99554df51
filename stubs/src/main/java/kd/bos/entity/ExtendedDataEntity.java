// Stand-in for the host platform's extended data entity (kd.bos): a bill handed to a validator, with its place in the
// operation's list of bills.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;
	private final java.util.Map<String, Object> values = new java.util.HashMap<>();

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	/** An extended value the host keeps with the bill (as a conversion's "ConvertSource" rows), else the bill's. */
	public Object getValue(String name) {
		return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
	}

	/** Sets a property of the bill. */
	public void setValue(String name, Object value) {
		dataEntity.set(name, value);
	}

	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	public String getBillNo() {
		return dataEntity.getString("billno");
	}
}
