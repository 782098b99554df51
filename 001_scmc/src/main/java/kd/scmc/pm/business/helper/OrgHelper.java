package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织: the business relations between organisations (which purchase organisation entrusts which inventory,
 * settlement or demand organisation) and the departments of an organisation.
 */
public class OrgHelper {

	private static final String BOS_ORG = "bos_org";
	private static final String PARENT = "parent";

	/**
	 * The organisations related to the organisation from the view fromViewType to the view toViewType; direct
	 * "toorg" gives those it entrusts, "fromorg" those that entrust it.
	 */
	public static Map<String, Object> getOrgRelation(Long orgId, String fromViewType, String toViewType,
			String direct) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(toViewType);
		param.setDirectViewType(direct);
		Map<String, Object> relation = new HashMap<>(2);
		relation.put("orgId", OrgUnitServiceHelper.getBizRelationOrgIds(param));
		return relation;
	}

	/**
	 * The related organisations, as getOrgRelation, and the organisation itself.
	 */
	@SuppressWarnings("unchecked")
	public static List<Long> getOrgRelationIncludeSelf(Long orgId, String fromViewType, String toViewType,
			String direct) {
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		for (Long related : (List<Long>) getOrgRelation(orgId, fromViewType, toViewType, direct).get("orgId")) {
			if (!orgIds.contains(related)) {
				orgIds.add(related);
			}
		}
		return orgIds;
	}

	/**
	 * Whether the department is the organisation or one of the administrative organisations under it.
	 */
	public static boolean checkDepartment(Long orgId, Long userId, Long deptId) {
		DynamicObject dept = BusinessDataServiceHelper.loadSingleFromCache(deptId, BOS_ORG);
		while (dept != null) {
			if (orgId.equals(dept.getPkValue())) {
				return true;
			}
			DynamicObject parent = dept.getDynamicObject(PARENT);
			dept = parent == null ? null : BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), BOS_ORG);
		}
		return false;
	}
}
