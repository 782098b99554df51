// Replacement for the supply-chain base module's operator group isolation filter (kd.mpscmm.msbd): in an
// organisation whose app parameter (a property of its bos_appparam record, such as foperatorgroupisolate) isolates
// operator groups, a user sees only the bills of the groups they are a valid operator of (bd_operator: operatorid,
// operatorgrpid, opergrptype, invalid); the bills of other organisations are not limited.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OperatorGroupFilterHelper {

	private static final String ORG = "org";
	private static final String OPERATORGROUP = "operatorgroup";

	/** The list filter of a bill whose operator group field is "operatorgroup". */
	public static QFilter getQFilter(String appId, String entityId, String isolateParam, String groupType,
			String viewType, long userId, List<Long> orgIds) {
		return getQFilter(appId, entityId, isolateParam, groupType, viewType, userId, orgIds, OPERATORGROUP);
	}

	/**
	 * The list filter of the bills (of the organisations listed; of all where none are) that the user may see: a
	 * bill of an isolating organisation only where its operator group (groupField) is one of the user's groups of
	 * the group type.
	 */
	public static QFilter getQFilter(String appId, String entityId, String isolateParam, String groupType,
			String viewType, long userId, List<Long> orgIds, String groupField) {
		List<Long> isolatingOrgIds = new ArrayList<>();
		QFilter paramFilter = new QFilter("appid", "=", appId).and(new QFilter(isolateParam, "=", Boolean.TRUE));
		for (DynamicObject param : QueryServiceHelper.query(SystemParamServiceHelper.PARAM_ENTITY, ORG,
				new QFilter[] { paramFilter })) {
			Long orgId = param.getLong(ORG);
			if (orgIds == null || orgIds.contains(orgId)) {
				isolatingOrgIds.add(orgId);
			}
		}
		if (isolatingOrgIds.isEmpty()) {
			return QFilter.of("1=1");
		}
		List<Long> groupIds = new ArrayList<>();
		for (DynamicObject operator : QueryServiceHelper.query("bd_operator", "operatorgrpid,invalid",
				new QFilter[] { new QFilter("operatorid", "=", userId).and(new QFilter("opergrptype", "=", groupType)) })) {
			if (!operator.getBoolean("invalid")) {
				groupIds.add(operator.getLong("operatorgrpid"));
			}
		}
		return new QFilter(ORG, "not in", isolatingOrgIds).or(new QFilter(groupField, "in", groupIds));
	}
}
