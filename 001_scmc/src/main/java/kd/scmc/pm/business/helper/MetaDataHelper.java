package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据: the field names of an entity type, as a form enables or disables its fields by name: the header's fields,
 * or the fields of the rows of one of its entries (an entry of the header or a subentry of an entry).
 */
public class MetaDataHelper {

	/**
	 * The names of the header's fields; the entries are left out.
	 */
	public static String[] getAllPropertyNameNoEntry(IDataEntityType dt) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty property : dt.getProperties()) {
			if (!(property instanceof EntryProp)) {
				names.add(property.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The names of the fields of the entry's rows, its own subentries left out; none where the type has no such
	 * entry.
	 */
	public static String[] getAllPropertyName4Entry(IDataEntityType dt, String entryName) {
		IDataEntityType entryType = findEntryType(dt, entryName);
		return entryType == null ? new String[0] : getAllPropertyNameNoEntry(entryType);
	}

	/** The row type of the entry of this name, looked for among the type's entries and their subentries. */
	private static IDataEntityType findEntryType(IDataEntityType dt, String entryName) {
		if (!(dt instanceof DynamicObjectType)) {
			return null;
		}
		for (IDataEntityProperty property : dt.getProperties()) {
			if (property instanceof EntryProp) {
				DynamicObjectType rowType = ((DynamicObjectType) dt).getEntryType(property.getName());
				if (property.getName().equalsIgnoreCase(entryName)) {
					return rowType;
				}
				IDataEntityType subentryType = findEntryType(rowType, entryName);
				if (subentryType != null) {
					return subentryType;
				}
			}
		}
		return null;
	}
}
