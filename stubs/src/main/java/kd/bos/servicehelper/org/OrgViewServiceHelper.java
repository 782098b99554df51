// Stand-in for the host platform's organisation view service (kd.bos): the organisations the current user may work
// in are records of perm_userorg (user, org, viewtype, entitytype), a blank view type or entity standing for every
// view or entity.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class OrgViewServiceHelper {

	/** The organisations of the view in which the current user may work on the entity, each a map with its "id". */
	public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String viewType) {
		List<Map<String, String>> orgs = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (DynamicObject permission : DataStore.all("perm_userorg")) {
			String orgId = String.valueOf(Values.plain(permission.get("org")));
			if (Values.equal(permission.get("user"), RequestContext.get().getCurrUserId())
					&& matches(viewType, permission.getString("viewtype"))
					&& matches(entityName, permission.getString("entitytype")) && !ids.contains(orgId)) {
				ids.add(orgId);
				Map<String, String> org = new HashMap<>(2);
				org.put("id", orgId);
				orgs.add(org);
			}
		}
		return orgs;
	}

	private static boolean matches(String wanted, String granted) {
		return granted.isBlank() || granted.equals(wanted);
	}
}
