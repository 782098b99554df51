// Stand-in for the host platform's base data property (kd.bos): a reference field that holds an object of another
// entity, declared in the app registry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** The property of the base data that holds its number. */
	public String getNumberProp() {
		return "number";
	}

	/** An unset reference refers to nothing, whatever kind of value (a record or an id) it holds elsewhere. */
	@Override
	public Object getDefaultValue() {
		return null;
	}
}
