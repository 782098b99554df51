// Stand-in for the host platform's dynamic property (kd.bos): a property that an open entity type gains when a value
// is first set; it remembers the kind of value it holds, so that an unset value reads as the host's default.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private Class<?> valueType;
	private IDataEntityType parent;

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public Object getValueFast(Object dataEntity) {
		return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
	}

	public void setValueFast(Object dataEntity, Object value) {
		((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(name, value);
	}

	/** Learns the kind of value from the first value set that is not null. */
	public void learn(Object value) {
		if (valueType == null && value != null) {
			valueType = value.getClass();
		}
	}

	/** The host's default for an unset value of this property's kind. */
	public Object getDefaultValue() {
		if (valueType == BigDecimal.class) {
			return BigDecimal.ZERO;
		} else if (valueType == Boolean.class) {
			return Boolean.FALSE;
		} else if (valueType == Integer.class) {
			return 0;
		} else if (valueType == Long.class) {
			return 0L;
		} else if (valueType == String.class) {
			return "";
		}
		return null;
	}
}
