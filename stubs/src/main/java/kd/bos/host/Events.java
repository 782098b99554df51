// Part of the host platform stand-in (kd.bos): the event center. When an operation of an entity has gone through, it
// calls the event service plug-ins that the app registry subscribes to it (event.<entity>.<operation>=<classes>)
// with an entity event of the bills' ids.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;

public final class Events {

	private Events() {
	}

	public static void raise(String entityNumber, String operation, List<Object> pks) {
		List<String> plugins = Registry.list("event." + entityNumber + "." + operation);
		if (plugins.isEmpty() || pks.isEmpty()) {
			return;
		}
		List<String> keys = new ArrayList<>();
		pks.forEach(pk -> keys.add(String.valueOf(pk)));
		EntityEvent event = new EntityEvent(String.valueOf(DataStore.newId()), entityNumber, operation, keys);
		for (String className : plugins) {
			IEventServicePlugin plugin = Registry.create(className);
			plugin.handleEvent(event);
		}
	}
}
