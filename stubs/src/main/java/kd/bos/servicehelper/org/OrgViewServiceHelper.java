// Stand-in for the host platform's organisation view service (kd.bos): the organisations of a view in which the
// current user may work on an entity, from the user's permission records (perm_userorg: user, org, viewtype,
// entitytype; a blank view type or entity stands for all).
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

	/** One map per organisation: its "id", as text. */
	public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String viewType) {
		List<Map<String, String>> orgs = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (DynamicObject permission : DataStore.all("perm_userorg")) {
			String orgId = String.valueOf(Values.plain(permission.get("org")));
			boolean allowed = Values.equal(permission.get("user"), RequestContext.get().getCurrUserId())
					&& blankOr(permission.getString("viewtype"), viewType)
					&& blankOr(permission.getString("entitytype"), entityName);
			if (allowed && !seen.contains(orgId)) {
				seen.add(orgId);
				Map<String, String> org = new HashMap<>(2);
				org.put("id", orgId);
				orgs.add(org);
			}
		}
		return orgs;
	}

	private static boolean blankOr(String setting, String wanted) {
		return setting.isBlank() || setting.equals(wanted);
	}
}
