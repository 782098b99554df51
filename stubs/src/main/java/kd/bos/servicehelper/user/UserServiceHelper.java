// Stand-in for the host platform's user service (kd.bos): the current user, and a user's main organisation, the
// "org" of its record in bos_user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** The user's main organisation; 0 where the user has none. */
	public static long getUserMainOrgId(long userId) {
		DynamicObject user = DataStore.find("bos_user", userId);
		Object org = user == null ? null : Values.plain(user.get("org"));
		return org == null ? 0L : ((Number) org).longValue();
	}
}
