// Stand-in for the host platform's network mutex (kd.bos): locks on business objects, held in this process. A lock
// is an object's id in a group, of an entity and operation; it is granted while nobody holds it and kept until it is
// released.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataMutex implements AutoCloseable {

	private static final Set<String> HELD = new HashSet<>();

	public static DataMutex create() {
		return new DataMutex();
	}

	/** Asks for each lock; true by object id for those granted. */
	public Map<String, Boolean> batchrequire(List<Map<String, Object>> requires) {
		Map<String, Boolean> result = new HashMap<>();
		synchronized (HELD) {
			for (Map<String, Object> require : requires) {
				result.put(String.valueOf(require.get("dataObjId")), HELD.add(key(require)));
			}
		}
		return result;
	}

	/** Releases each lock; true by object id for those that were held. */
	public Map<String, Boolean> batchRelease(List<Map<String, Object>> releases) {
		Map<String, Boolean> result = new HashMap<>();
		synchronized (HELD) {
			for (Map<String, Object> release : releases) {
				result.put(String.valueOf(release.get("dataObjId")), HELD.remove(key(release)));
			}
		}
		return result;
	}

	private static String key(Map<String, Object> lock) {
		return lock.get("groupId") + "/" + lock.get("entityKey") + "/" + lock.get("operationKey") + "/"
				+ lock.get("dataObjId");
	}

	@Override
	public void close() {
	}
}
