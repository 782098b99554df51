// Stand-in for the host platform's multi-select base data property (kd.bos): a field that holds several records of
// another entity, declared in the app registry (type.<entity>.<field>=mulbasedata with its field.<entity>.<field>).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public MulBasedataProp(String name, String baseEntityId) {
		super(name);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
