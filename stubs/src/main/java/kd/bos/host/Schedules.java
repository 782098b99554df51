// Part of the host platform stand-in (kd.bos): runs a scheduled task as the host's schedule does when its time
// comes, from the app registry: schedule.<schedule id>=<task class>, with schedule.<schedule id>.param.<name>=<value>
// as its parameters, in the current request context.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public final class Schedules {

	private Schedules() {
	}

	/** Runs the schedule's task with its registry parameters, the given ones over them. */
	public static void run(String scheduleId, Map<String, Object> params) {
		String prefix = "schedule." + scheduleId + ".param.";
		Map<String, Object> all = new HashMap<>();
		for (String key : Registry.keysUnder(prefix)) {
			all.put(key.substring(prefix.length()), Registry.get(key));
		}
		if (params != null) {
			all.putAll(params);
		}
		AbstractTask task = Registry.create(Registry.get("schedule." + scheduleId));
		task.execute(RequestContext.get(), all);
	}
}
