// Replacement for the supply-chain base module's operator group helper (kd.mpscmm.msbd): operators are records of
// bd_operator (operatorid: the user, operatorgrpid: the group, opergrptype, invalid), groups records of
// bd_operatorgroup (createorg, operatorgrouptype).
package kd.mpscmm.msbd.business.helper;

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
}
