// Stand-in for the host platform's metadata service (kd.bos): an entity's type is made by its name on first use and
// is the same object from then on, so every record of the entity shares the properties it has gained.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityName) {
		return TYPES.computeIfAbsent(entityName, BillEntityType::new);
	}
}
