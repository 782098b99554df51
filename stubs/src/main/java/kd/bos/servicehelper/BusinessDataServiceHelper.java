// Stand-in for the host platform's business data service (kd.bos): loads whole records from the in-memory store (the
// store holds whole records, so the properties asked for are all there); the cache is the store itself.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return DataStore.find(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return DataStore.find(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return DataStore.find(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return DataStore.find(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingleFromCache(entityName, selectProperties, filters);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingleFromCache(entityName, "*", filters);
	}

	/** The first record that passes the filters; null where none does. */
	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] found = load(entityName, selectProperties, filters);
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingleFromCache(entityName, "*", filters);
	}

	/** The records that pass the filters, by id. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters) {
		Map<Object, DynamicObject> records = new LinkedHashMap<>();
		for (DynamicObject record : load(entityName, selectProperties, filters)) {
			records.put(record.getPkValue(), record);
		}
		return records;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, "*", filters);
	}

	/** The records of the type with these ids, those found. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return java.util.Arrays.stream(pks).map(pk -> DataStore.find(type.getName(), pk))
				.filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
	}

	/** Fills the references of the objects: in the stand-in a reference already holds its record. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
	}

	/** The records that pass every filter on one of their rows. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return DataStore.find(entityName, record -> Query.matches(record, filters)).toArray(new DynamicObject[0]);
	}

	/** The records that pass the filters, in the order of the fields named ("number desc"). */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
			String orderBy) {
		DynamicObject[] records = load(entityName, selectProperties, filters);
		if (orderBy != null && !orderBy.isBlank()) {
			Object[] ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, -1).toArray();
			java.util.Arrays.sort(records, java.util.Comparator.comparingInt(record -> java.util.Arrays.asList(ids)
					.indexOf(record.getPkValue())));
		}
		return records;
	}
}
