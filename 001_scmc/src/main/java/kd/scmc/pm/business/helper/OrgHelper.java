package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;

/**
 * 组织: the business relations between organisations (which purchase organisation entrusts which inventory,
 * settlement or demand organisation; records of bos_org_biz, one marked isdefault among those of an organisation),
 * the departments and the company of an organisation (bos_org: parent, fisaccounting for an accounting organisation,
 * enable), and the organisations the current user may work in: records of perm_userorg (user, org, viewtype,
 * entitytype), a blank view type or entity standing for every view or entity.
 */
public class OrgHelper {

	private static final String BOS_ORG = "bos_org";
	private static final String BOS_ORG_BIZ = "bos_org_biz";
	private static final String PERM_USERORG = "perm_userorg";
	private static final String PARENT = "parent";
	/** 核算组织 */
	private static final String FISACCOUNTING = "fisaccounting";
	private static final String ENABLE = "enable";
	private static final String DIRECT_FROMORG = "fromorg";
	private static final String DIRECT_TOORG = "toorg";

	/**
	 * The organisations related to the organisation from the view fromViewType to the view toViewType; direct
	 * "toorg" gives those it entrusts, "fromorg" those that entrust it. "orgId" holds their ids, "data" one map for
	 * each relation: the related organisation's id ("orgId") and whether the relation is the default one
	 * ("isDefault").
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
		relation.put("data", getRelationDetails(orgId, fromViewType, toViewType, direct));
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
	 * The organisation that the organisation entrusts from the view fromViewType to the view toViewType (a
	 * settlement organisation's payment organisation); with isDefault, the relation marked default where one is;
	 * otherwise the first. Null where it entrusts none.
	 */
	@SuppressWarnings("unchecked")
	public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean isDefault) {
		List<Map<String, Object>> relations = (List<Map<String, Object>>) getOrgRelation(orgId, fromViewType,
				toViewType, DIRECT_TOORG).get("data");
		if (relations.isEmpty()) {
			return null;
		}
		if (isDefault) {
			for (Map<String, Object> relation : relations) {
				if (Boolean.TRUE.equals(relation.get("isDefault"))) {
					return (Long) relation.get("orgId");
				}
			}
		}
		return (Long) relations.get(0).get("orgId");
	}

	/**
	 * Every organisation that the organisation entrusts from the view fromViewType to the view toViewType (the
	 * departments of a purchase organisation), the organisation itself first where includeSelf.
	 */
	@SuppressWarnings("unchecked")
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
		if (includeSelf) {
			return getOrgRelationIncludeSelf(orgId, fromViewType, toViewType, DIRECT_TOORG);
		}
		return new ArrayList<>((List<Long>) getOrgRelation(orgId, fromViewType, toViewType, DIRECT_TOORG).get("orgId"));
	}

	/**
	 * The company of the organisation: the nearest accounting organisation (fisaccounting) above it, the
	 * organisation itself first where includeSelf; with onlyEnabled, an organisation that is not enabled does not
	 * count. The company's "id", "number" and "name"; null where there is none.
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyEnabled, boolean includeSelf) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, BOS_ORG);
		if (org != null && !includeSelf) {
			org = getParent(org);
		}
		while (org != null) {
			if (org.getBoolean(FISACCOUNTING)
					&& (!onlyEnabled || EnableStatusEnum.ENABLE.getValue().equals(org.getString(ENABLE)))) {
				Map<String, Object> company = new HashMap<>(4);
				company.put("id", org.getPkValue());
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				return company;
			}
			org = getParent(org);
		}
		return null;
	}

	/**
	 * The organisations of the view (such as "02" purchase) in which the current user may work on the entity.
	 */
	public static List<Long> getHasPermissionOrg(String entityName, String viewType) {
		QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		DynamicObjectCollection permissions = QueryServiceHelper.query(PERM_USERORG, "org,viewtype,entitytype",
				new QFilter[] { userFilter });
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject permission : permissions) {
			Long permOrgId = permission.getLong("org");
			if (matches(viewType, permission.getString("viewtype"))
					&& matches(entityName, permission.getString("entitytype")) && !orgIds.contains(permOrgId)) {
				orgIds.add(permOrgId);
			}
		}
		return orgIds;
	}

	/**
	 * The organisation a form of the entity opens in for the view: the current organisation where the user may work
	 * in it, else the first the user may work in; null where there is none.
	 */
	public static Long getDefaultOrg(String entityName, String viewType) {
		List<Long> orgIds = getHasPermissionOrg(entityName, viewType);
		Long current = RequestContext.get().getOrgId();
		return orgIds.contains(current) ? current : orgIds.isEmpty() ? null : orgIds.get(0);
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
			dept = getParent(dept);
		}
		return false;
	}

	/** Each relation of the organisation, as getOrgRelation reads them: the related organisation and the default. */
	private static List<Map<String, Object>> getRelationDetails(Long orgId, String fromViewType, String toViewType,
			String direct) {
		boolean fromOrgs = DIRECT_FROMORG.equals(direct);
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter(fromOrgs ? DIRECT_TOORG : DIRECT_FROMORG, "=", orgId));
		if (fromViewType != null && !fromViewType.isBlank()) {
			filters.add(new QFilter("fromviewtype", "=", fromViewType));
		}
		if (toViewType != null && !toViewType.isBlank()) {
			filters.add(new QFilter("toviewtype", "=", toViewType));
		}
		String other = fromOrgs ? DIRECT_FROMORG : DIRECT_TOORG;
		List<Map<String, Object>> details = new ArrayList<>();
		for (DynamicObject relation : QueryServiceHelper.query(BOS_ORG_BIZ, other + " orgid,isdefault",
				filters.toArray(new QFilter[0]))) {
			Map<String, Object> detail = new HashMap<>(2);
			detail.put("orgId", relation.getLong("orgid"));
			detail.put("isDefault", relation.getBoolean("isdefault"));
			details.add(detail);
		}
		return details;
	}

	/** A blank setting applies to everything. */
	private static boolean matches(String wanted, String setting) {
		return setting == null || setting.isBlank() || setting.equals(wanted);
	}

	private static DynamicObject getParent(DynamicObject org) {
		DynamicObject parent = org.getDynamicObject(PARENT);
		return parent == null ? null : BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), BOS_ORG);
	}
}
