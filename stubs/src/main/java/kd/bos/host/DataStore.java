// Part of the host platform stand-in (kd.bos): the in-memory store behind the data services, one table per entity,
// keyed by the id: a generated long (large, as the host's are), or a text id that a record is given (as an entity object's number). It hands out and keeps copies, so a record changes only when it is saved.
// Saving and deleting a bill also keep the conversion links of its rows (Links).
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class DataStore {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1000000000000L);

	private DataStore() {
	}

	/** Stores a copy of the object, giving it and its entry rows ids where they have none. */
	public static synchronized void save(DynamicObject object) {
		assignIds(object);
		TABLES.computeIfAbsent(object.getDataEntityType().getName(), name -> new LinkedHashMap<>())
				.put(key(object.getPkValue()), copy(object));
		Links.saved(object);
	}

	public static synchronized boolean delete(String entityName, Object pk) {
		boolean deleted = pk != null && table(entityName).remove(key(pk)) != null;
		if (deleted) {
			Links.deleted(entityName, pk);
		}
		return deleted;
	}

	/**
	 * Deletes the records of the entity (holder "<entity>") by their ids, or the rows of its entry (holder
	 * "<entity>.<entry>") by their own ids or by their bill's (byBill), as a delete on their table does.
	 */
	public static synchronized void delete(String holder, boolean byBill, Object[] ids) {
		List<Object> keys = new ArrayList<>();
		for (Object id : ids) {
			keys.add(key(id));
		}
		String[] path = holder.split("\\.");
		for (DynamicObject bill : all(path[0])) {
			if (path.length == 1 && byBill && keys.contains(key(bill.getPkValue()))) {
				delete(path[0], bill.getPkValue());
			} else if (path.length == 2 && bill.getDynamicObjectCollection(path[1])
					.removeIf(row -> keys.contains(key((byBill ? bill : row).getPkValue())))) {
				save(bill);
			}
		}
	}

	public static synchronized DynamicObject find(String entityName, Object pk) {
		DynamicObject stored = pk == null ? null : table(entityName).get(key(pk));
		return stored == null ? null : copy(stored);
	}

	public static synchronized List<DynamicObject> find(String entityName, Predicate<DynamicObject> filter) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject stored : table(entityName).values()) {
			if (filter.test(stored)) {
				found.add(copy(stored));
			}
		}
		return found;
	}

	public static List<DynamicObject> all(String entityName) {
		return find(entityName, record -> true);
	}

	/** The store as it is now, to go back to when a transaction rolls back; stored records are never changed. */
	public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
		Map<String, Map<Object, DynamicObject>> snapshot = new HashMap<>();
		TABLES.forEach((name, table) -> snapshot.put(name, new LinkedHashMap<>(table)));
		return snapshot;
	}

	public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
		TABLES.clear();
		TABLES.putAll(snapshot);
	}

	/** A new id, as the host hands out ids before it saves. */
	public static long newId() {
		return IDS.incrementAndGet();
	}

	private static Map<Object, DynamicObject> table(String entityName) {
		Map<Object, DynamicObject> table = TABLES.get(entityName);
		return table == null ? new HashMap<>() : table;
	}

	/** A record is found by its id whether the id is given as a number or as its digits. */
	private static Object key(Object pk) {
		if (pk instanceof String && ((String) pk).matches("\\d{1,18}")) {
			return Long.valueOf((String) pk);
		}
		return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
	}

	private static void assignIds(DynamicObject object) {
		Object pk = object.getPkValue();
		if (pk instanceof Number && ((Number) pk).longValue() == 0L) {
			object.set("id", IDS.incrementAndGet());
		}
		for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
			if (object.get(property.getName()) instanceof DynamicObjectCollection) {
				object.getDynamicObjectCollection(property.getName()).forEach(DataStore::assignIds);
			}
		}
	}

	/** A copy of the object and its entries; a referenced object is shared, as the host shares base data. */
	private static DynamicObject copy(DynamicObject object) {
		DynamicObject copy = new DynamicObject(object.getDataEntityType());
		for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
			Object value = object.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(copy(row));
				}
			} else {
				copy.set(property.getName(), value);
			}
		}
		return copy;
	}
}
