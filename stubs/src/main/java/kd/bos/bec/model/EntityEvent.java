// Stand-in for the host platform's entity event (kd.bos): an operation of an entity went through on its bills, by
// their ids as text.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

	private final String entityNumber;
	private final String operation;
	private final List<String> businesskeys;

	public EntityEvent(String eventId, String entityNumber, String operation, List<String> businesskeys) {
		super(eventId);
		this.entityNumber = entityNumber;
		this.operation = operation;
		this.businesskeys = businesskeys;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getOperation() {
		return operation;
	}

	public List<String> getBusinesskeys() {
		return businesskeys;
	}
}
