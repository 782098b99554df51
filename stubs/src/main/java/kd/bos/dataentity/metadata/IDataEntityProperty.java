// Stand-in for the host platform's data entity property interface (kd.bos): a named property of an entity type,
// shown under its name, in the type it belongs to.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	default LocaleString getDisplayName() {
		return new LocaleString(getName());
	}

	/** The type the property belongs to: the entity's, or an entry's row type. */
	default IDataEntityType getParent() {
		return null;
	}

	default void setValueFast(Object dataEntity, Object value) {
		((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
	}
}
