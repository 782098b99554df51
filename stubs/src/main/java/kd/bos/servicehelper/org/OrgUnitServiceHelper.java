// Stand-in for the host platform's organisation service (kd.bos): the business relations between organisations are
// records of the entity bos_org_biz in the in-memory store, each one organisation (fromorg, in the view
// fromviewtype) entrusting another (toorg, in the view toviewtype). A blank view type matches any view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.org.model.OrgRelationParam;

public class OrgUnitServiceHelper {

	public static final String RELATION_ENTITY = "bos_org_biz";

	/** The organisations at the other end of the organisation's relations in the two views. */
	public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
		boolean fromOrgs = "fromorg".equals(param.getDirectViewType());
		String self = fromOrgs ? "toorg" : "fromorg";
		String other = fromOrgs ? "fromorg" : "toorg";
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject relation : DataStore.all(RELATION_ENTITY)) {
			if (id(relation.get(self)) == param.getOrgId()
					&& matches(param.getFromViewType(), relation.getString("fromviewtype"))
					&& matches(param.getToViewType(), relation.getString("toviewtype"))) {
				Long orgId = id(relation.get(other));
				if (!orgIds.contains(orgId)) {
					orgIds.add(orgId);
				}
			}
		}
		return orgIds;
	}

	/** The organisations the organisation entrusts from the one view to the other, itself first where asked. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId,
			boolean includeSelf) {
		return related(fromOrgId, fromViewType, toViewType, "toorg", includeSelf);
	}

	/** The organisations that entrust the organisation from the one view to the other, itself first where asked. */
	public static List<Long> getFromOrgs(String fromViewType, Long toOrgId, String toViewType, boolean includeSelf) {
		return related(toOrgId, fromViewType, toViewType, "fromorg", includeSelf);
	}

	private static List<Long> related(Long orgId, String fromViewType, String toViewType, String direction,
			boolean includeSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(toViewType);
		param.setDirectViewType(direction);
		List<Long> orgIds = getBizRelationOrgIds(param);
		if (includeSelf && !orgIds.contains(orgId)) {
			orgIds.add(0, orgId);
		}
		return orgIds;
	}

	private static long id(Object org) {
		Object id = Values.plain(org);
		return id == null ? 0L : ((Number) id).longValue();
	}

	private static boolean matches(String wanted, String viewType) {
		return wanted == null || wanted.isBlank() || wanted.equals(viewType);
	}

	/**
	 * The organisation the organisation entrusts from the one view to the other (its first relation); where it has
	 * none, itself where asked, else null.
	 */
	public static Long getToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean includeSelf) {
		List<Long> orgIds = getAllToOrg(fromViewType, toViewType, fromOrgId, false);
		return !orgIds.isEmpty() ? orgIds.get(0) : includeSelf ? fromOrgId : null;
	}

	/** The organisation at the other end of the organisation's first relation in the two views; 0 where none is. */
	public static Long getDefaultOrgRelation(OrgRelationParam param) {
		List<Long> orgIds = getBizRelationOrgIds(param);
		return orgIds.isEmpty() ? 0L : orgIds.get(0);
	}
}
