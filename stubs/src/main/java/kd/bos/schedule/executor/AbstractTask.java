// Stand-in for the host platform's schedule (kd.bos): a scheduled task, run by kd.bos.host.Schedules with the request
// context and the parameters of its schedule.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

	public abstract void execute(RequestContext context, Map<String, Object> param) throws KDException;
}
