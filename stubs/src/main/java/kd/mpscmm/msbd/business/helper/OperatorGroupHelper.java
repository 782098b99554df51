// Replacement for the supply-chain base module's operator group helper (kd.mpscmm.msbd): operators are records of
// bd_operator (operatorid: the user, operatorgrpid: the group, opergrptype, invalid), groups records of
// bd_operatorgroup (createorg, operatorgrouptype).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperatorGroupHelper {

	/** Whether the user is a valid operator of the group, and the group one of the organisation, of that type. */
	public static boolean checkOperatorGroupByOrgAndUser(Long orgId, String groupType, Long userId, Long groupId) {
		QFilter operator = new QFilter("operatorid", "=", userId).and(new QFilter("operatorgrpid", "=", groupId))
				.and(new QFilter("opergrptype", "=", groupType)).and(new QFilter("invalid", "=", Boolean.FALSE));
		QFilter group = new QFilter("id", "=", groupId).and(new QFilter("createorg", "=", orgId))
				.and(new QFilter("operatorgrouptype", "=", groupType));
		return !QueryServiceHelper.query("bd_operator", "id", new QFilter[] { operator }).isEmpty()
				&& !QueryServiceHelper.query("bd_operatorgroup", "id", new QFilter[] { group }).isEmpty();
	}

	/** The groups of the type, of any of the organisations, in which the user is a valid operator. */
	public static List<Long> getAllOperatorGroupByOrgsAndUser(List<Long> orgIds, String groupType, Long userId) {
		List<Long> groupIds = new ArrayList<>();
		if (orgIds.isEmpty()) {
			return groupIds;
		}
		QFilter operator = new QFilter("operatorid", "=", userId).and(new QFilter("opergrptype", "=", groupType))
				.and(new QFilter("invalid", "=", Boolean.FALSE));
		QFilter group = new QFilter("createorg", "in", orgIds).and(new QFilter("operatorgrouptype", "=", groupType));
		List<Object> ofOrgs = QueryServiceHelper.queryPrimaryKeys("bd_operatorgroup", group.toArray(), null, -1);
		for (DynamicObject row : QueryServiceHelper.query("bd_operator", "operatorgrpid", operator.toArray())) {
			if (ofOrgs.contains(row.get("operatorgrpid")) && !groupIds.contains(row.getLong("operatorgrpid"))) {
				groupIds.add(row.getLong("operatorgrpid"));
			}
		}
		return groupIds;
	}
}
