// Stand-in for the host platform's permission service (kd.bos): a user may work on an entity where a record of
// perm_userorg (user, org, viewtype, entitytype) grants it in the organisation view; a blank view type or entity
// stands for every one.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

	/** Whether the user has the permission item on the entity of the app in some organisation of the view. */
	public static boolean checkPermission(long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "viewtype,entitytype",
				new QFilter[] { new QFilter("user", "=", userId) })) {
			if (blankOr(grant.getString("viewtype"), orgViewType)
					&& blankOr(grant.getString("entitytype"), entityNum)) {
				return true;
			}
		}
		return false;
	}

	private static boolean blankOr(String setting, String wanted) {
		return setting.isBlank() || setting.equals(wanted);
	}
}
