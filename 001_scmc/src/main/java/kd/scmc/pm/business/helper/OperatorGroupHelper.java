package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;

/**
 * 业务组: the purchase operator a user acts as in an organisation. Operators are records of bd_operator (operatorid:
 * the user, operatorgrpid: the group, opergrptype, invalid, isdefault), groups records of bd_operatorgroup
 * (createorg, operatorgrouptype, enable).
 */
public class OperatorGroupHelper {

	private static final String BD_OPERATOR = "bd_operator";
	private static final String BD_OPERATORGROUP = "bd_operatorgroup";
	private static final String OPERATORGRPID = "operatorgrpid";
	private static final String INVALID = "invalid";
	private static final String ISDEFAULT = "isdefault";

	/**
	 * The user's valid purchase operator ("operator") in a purchase group of the organisation, the one marked
	 * default first, and its group ("operatorgroup"); empty where the user is none.
	 */
	public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId) {
		String groupType = OperatorGrpTypeEnum.PURCHASEGRP.getValue();
		QFilter groupFilter = new QFilter("createorg", "=", orgId)
				.and(new QFilter("operatorgrouptype", "=", groupType));
		Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(BD_OPERATORGROUP, "id",
				new QFilter[] { groupFilter });
		Map<String, DynamicObject> operatorAndGroup = new HashMap<>(2);
		if (groups.isEmpty()) {
			return operatorAndGroup;
		}
		QFilter operatorFilter = new QFilter("operatorid", "=", userId).and(new QFilter("opergrptype", "=", groupType))
				.and(new QFilter(OPERATORGRPID, "in", groups.keySet()));
		DynamicObject operator = null;
		for (DynamicObject candidate : BusinessDataServiceHelper.load(BD_OPERATOR, "id,operatorgrpid,invalid,isdefault",
				new QFilter[] { operatorFilter })) {
			if (!candidate.getBoolean(INVALID)
					&& (operator == null || (candidate.getBoolean(ISDEFAULT) && !operator.getBoolean(ISDEFAULT)))) {
				operator = candidate;
			}
		}
		if (operator != null) {
			Object group = operator.get(OPERATORGRPID);
			operatorAndGroup.put("operator", operator);
			operatorAndGroup.put("operatorgroup",
					groups.get(group instanceof DynamicObject ? ((DynamicObject) group).getPkValue() : group));
		}
		return operatorAndGroup;
	}

	/** The enabled operator groups of the type (such as KCZ, inventory groups) that the organisation may use. */
	public static List<Long> getOperatorGroupByOrg(Long orgId, String groupType) {
		QFilter[] filters = { BaseDataServiceHelper.getBaseDataFilter(BD_OPERATORGROUP, orgId),
				new QFilter("operatorgrouptype", "=", groupType),
				new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()) };
		List<Long> groupIds = new ArrayList<>();
		for (Object groupId : BusinessDataServiceHelper.loadFromCache(BD_OPERATORGROUP, "id", filters).keySet()) {
			groupIds.add((Long) groupId);
		}
		return groupIds;
	}
}
