package kd.scmc.pmp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;

/**
 * 业务组: the purchase groups of an organisation (bd_operatorgroup: createorg, operatorgrouptype) in which users are
 * valid operators (bd_operator: operatorid, operatorgrpid, invalid).
 */
public class OperGrpHelper {

	/** The purchase groups of the organisation that have one of the users as a valid operator. */
	public static List<Long> getOperatorGroupByUser(Long orgId, Set<Long> userIds) {
		String purchase = OperatorGrpTypeEnum.PURCHASEGRP.getValue();
		QFilter groupFilter = new QFilter("createorg", "=", orgId).and(new QFilter("operatorgrouptype", "=", purchase));
		List<Object> groups = QueryServiceHelper.queryPrimaryKeys("bd_operatorgroup", groupFilter.toArray(), null, -1);
		QFilter operatorFilter = new QFilter("operatorid", "in", userIds).and(new QFilter("invalid", "=", false));
		List<Long> groupIds = new ArrayList<>();
		for (DynamicObject operator : QueryServiceHelper.query("bd_operator", "operatorgrpid", operatorFilter.toArray())) {
			Long groupId = operator.getLong("operatorgrpid");
			if (groups.contains(groupId) && !groupIds.contains(groupId)) {
				groupIds.add(groupId);
			}
		}
		return groupIds;
	}
}
