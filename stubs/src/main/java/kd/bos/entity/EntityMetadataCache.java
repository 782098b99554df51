// Stand-in for the host platform's entity metadata cache (kd.bos): an entity's operation as the app registry lists it
// (op.<entity>.<operation>.*), its name given by op.<entity>.<operation>.name.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Registry;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {

	/** The operation's key and its name by language; null where the registry lists no such operation. */
	public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
		String prefix = "op." + entityName + "." + operationKey + ".";
		if (Registry.keysUnder(prefix).isEmpty()) {
			return null;
		}
		Map<String, Object> operation = new HashMap<>(2);
		operation.put("key", operationKey);
		String name = Registry.get(prefix + "name");
		if (name != null) {
			Map<String, Object> names = new HashMap<>(1);
			names.put("zh_CN", name);
			operation.put("name", names);
		}
		return operation;
	}

	/** The entity's type. */
	public static MainEntityType getDataEntityType(String entityName) {
		return MetadataServiceHelper.getDataEntityType(entityName);
	}
}
