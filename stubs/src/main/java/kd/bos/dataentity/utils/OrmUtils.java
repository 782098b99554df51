// Stand-in for the host platform's data entity utilities (kd.bos): copies of records.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrmUtils {

	/** A copy of the record and its entries; with clearPk the copy and its rows have no ids. */
	public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPk) {
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
			Object value = source.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPk));
				}
			} else if (!(clearPk && "id".equals(property.getName()))) {
				copy.set(property.getName(), value);
			}
		}
		return copy;
	}
}
