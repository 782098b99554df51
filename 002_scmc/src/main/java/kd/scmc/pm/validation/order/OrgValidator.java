/*
 * Checks each purchase order row's requirement, receiving, settlement and payment organizations,
 * and optionally the matching departments, against id lists from
 * OrgHelper.getOrgRelationIncludeSelf. preparePropertys names the fields that validate reads.
 * validate walks every order and every row of its "billentry" collection. Each fetched list goes
 * into a map that all orders in one validate call share, so an organization seen again costs no
 * new fetch. Department checks run only when the validation's "customparameter" string turns them
 * on, and a failed check adds a message without stopping the later ones.
 */
package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * 采购订单的组织校验
 *
 */
public class OrgValidator extends AbstractValidator {

	/** 需求部门是否校验 */
	public static String PARA_ISCHECKREQDEPT = "ischeckreqdept";
	/** 收货部门是否校验 */
	public static String PARA_ISCHECKRECDEPT = "ischeckrecdept";
	/** 结算部门是否校验 */
	public static String PARA_ISCHECKSETTLEDEPT = "ischecksettledept";

	@Override
	public Set<String> preparePropertys() {
		// Starts from the parent's field set, or from a new set when CommonUtils.isNull judges it
		// null, so the names below extend what the base validator asks for.
		Set<String> fields = super.preparePropertys();
		if (CommonUtils.isNull(fields)) {
			fields = new HashSet<String>();
		}

		// These header and entry fields are the ones validate reads.
		fields.add("org");
		fields.add("entryreqorg");
		fields.add("entryreqdept");
		fields.add("entryrecorg");
		fields.add("entryrecdept");
		fields.add("entrysettleorg");
		fields.add("entrysettledept");
		fields.add("entrypayorg");

		return fields;
	}

	@Override
	public void validate() {
		// 标准参数配置
		String customparameter = (String) this.getValidation().get("customparameter");

		// 统一组织和部门，避免重复验证，减少遍历次数
		Map<String, List<Long>> map = new HashMap<String, List<Long>>(8);

		// The map built above lasts for the whole call, so an id list fetched for one order is
		// reused by later orders with the same organization and field.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dataObj = dataEntity.getDataEntity();
			// 采购组织
			DynamicObject org = dataObj.getDynamicObject("org");
			// Rows are indexed from zero and messages report i + 1, so the first row is reported
			// as row 1.
			DynamicObjectCollection billentrys = dataObj.getDynamicObjectCollection("billentry");

			// 分录的组织校验 需求组织、收货组织、结算组织、付款组织，需计入采购组织带来的授权范围
			for (int i = 0; i < billentrys.size(); i++) {
				DynamicObject billentry = billentrys.get(i);

				// 需求组织、需求部门
				DynamicObject needOrg = billentry.getDynamicObject("entryreqorg");
				if (needOrg != null) {
					// 采购组织和需求组织
					String key = String.valueOf(org.getPkValue()) + "entryreqorg";
					List<Long> orgIds = new ArrayList<Long>(8);
					// The key is the source organization id followed by the field name, e.g. id
					// 100 gives "100entryreqorg". On a hit the stored ids are copied into the
					// fresh list; on a miss the fetched list replaces it and is stored as
					// returned.
					if (isCache(map, key)) {
						orgIds.addAll(map.get(key));
					}
					else {
						orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) org.getPkValue(), "", "02", "fromorg");
						map.put(key, orgIds);
					}

					// The row fails only when the list is non-null, non-empty and lacks the
					// requirement organization's id; a null or empty list lets any requirement
					// organization pass.
					if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(needOrg.getPkValue())) {
						String errMsg = String.format(
								ResManager.loadKDString("物料明细第%1$s行，需求组织“%2$s”不是采购组织可用的需求组织。",
										"OrgValidator_0", "scmc-pm-opplugin", new Object[0]),
								i + 1, needOrg.getString("number"));
						// The message is Error-level and is tied to this order; the loop goes on,
						// so one row can collect several messages.
						addMessage(dataEntity, errMsg, ErrorLevel.Error);
					}
				}

				// 需求部门
				if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKREQDEPT))) {
					// Runs only when getValue returns "true" (any case) for the ischeckreqdept
					// key. It needs both the department and the requirement organization, because
					// this list is fetched for the requirement organization, e.g. key
					// "200entryreqdept".
					DynamicObject needDept = billentry.getDynamicObject("entryreqdept");
					if (needDept != null && needOrg != null) {
						// 需求组织和需求部门是否匹配
						String key = String.valueOf(needOrg.getPkValue()) + "entryreqdept";
						List<Long> orgIds = new ArrayList<Long>(8);
						if (isCache(map, key)) {
							orgIds.addAll(map.get(key));
						}
						else {
							orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) needOrg.getPkValue(), "15", "01",
									"toorg");
							map.put(key, orgIds);
						}

						if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(needDept.getPkValue())) {
							String errMsg = String.format(
									ResManager.loadKDString("物料明细第%1$s行，需求部门“%2$s”不是“需求组织可用的需求部门。", "OrgValidator_1",
											"scmc-pm-opplugin", new Object[0]),
									i + 1, needDept.getString("number"));
							addMessage(dataEntity, errMsg, ErrorLevel.Error);
						}
					}
				}

				// 收货组织、收货部门
				DynamicObject recOrg = billentry.getDynamicObject("entryrecorg");
				// Mirrors the requirement check with its own key suffix and lookup arguments, and
				// runs whether or not a requirement organization is set.
				if (recOrg != null) {
					// 采购组织和收货组织
					String key = String.valueOf(org.getPkValue()) + "entryrecorg";
					List<Long> orgIds = new ArrayList<Long>(8);
					if (isCache(map, key)) {
						orgIds.addAll(map.get(key));
					}
					else {
						orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) org.getPkValue(), "02", "05", "toorg");
						map.put(key, orgIds);
					}

					if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(recOrg.getPkValue())) {
						String errMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，收货组织“%2$s”不是采购组织可用的收货组织。",
								"OrgValidator_2", "scmc-pm-opplugin", new Object[0]), i + 1, recOrg.getString("number"));
						addMessage(dataEntity, errMsg, ErrorLevel.Error);
					}
				}

				// 收货部门
				if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKRECDEPT))) {
					DynamicObject recDept = billentry.getDynamicObject("entryrecdept");
					// Without a receiving organization on the row, the department is not checked
					// even when the parameter is on.
					if (recDept != null && recOrg != null) {
						// 收货组织和收货部门是否匹配
						String key = String.valueOf(recOrg.getPkValue()) + "entryrecdept";
						List<Long> orgIds = new ArrayList<Long>(8);
						if (isCache(map, key)) {
							orgIds.addAll(map.get(key));
						}
						else {
							orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) recOrg.getPkValue(), "15", "01",
									"toorg");
							map.put(key, orgIds);
						}

						if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(recDept.getPkValue())) {
							String errMsg = String.format(
									ResManager.loadKDString("物料明细第%1$s行，收货部门“%2$s”不是收货组织可用的收货部门。", "OrgValidator_3",
											"scmc-pm-opplugin", new Object[0]),
									i + 1, recDept.getString("number"));
							addMessage(dataEntity, errMsg, ErrorLevel.Error);
						}
					}
				}

				// 结算组织、结算部门
				DynamicObject settleOrg = billentry.getDynamicObject("entrysettleorg");
				// The settlement organization's id is also the source for the settlement
				// department and payment organization checks below.
				if (settleOrg != null) {
					// 采购组织和结算组织
					String key = String.valueOf(org.getPkValue()) + "entrysettleorg";
					List<Long> orgIds = new ArrayList<Long>(8);
					if (isCache(map, key)) {
						orgIds.addAll(map.get(key));
					}
					else {
						orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) org.getPkValue(), "02", "10", "toorg");
						map.put(key, orgIds);
					}

					if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(settleOrg.getPkValue())) {
						String errMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，结算组织“%2$s”不是采购组织可用的结算组织。",
								"OrgValidator_4", "scmc-pm-opplugin", new Object[0]), i + 1, settleOrg.getString("number"));
						addMessage(dataEntity, errMsg, ErrorLevel.Error);
					}
				}

				// 结算部门
				if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKSETTLEDEPT))) {
					DynamicObject settleDept = billentry.getDynamicObject("entrysettledept");
					if (settleDept != null && settleOrg != null) {
						// 结算组织和结算部门是否匹配
						String key = String.valueOf(settleOrg.getPkValue()) + "entrysettledept";
						List<Long> orgIds = new ArrayList<Long>(8);
						if (isCache(map, key)) {
							orgIds.addAll(map.get(key));
						}
						else {
							orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) settleOrg.getPkValue(), "15", "01",
									"toorg");
							map.put(key, orgIds);
						}

						if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(settleDept.getPkValue())) {
							String errMsg = String.format(
									ResManager.loadKDString("物料明细第%1$s行，结算部门“%2$s”不是结算组织可用的结算部门。", "OrgValidator_5",
											"scmc-pm-opplugin", new Object[0]),
									i + 1, settleDept.getString("number"));
							addMessage(dataEntity, errMsg, ErrorLevel.Error);
						}
					}
				}

				// 付款组织
				DynamicObject payOrg = billentry.getDynamicObject("entrypayorg");
				// The payment organization is checked against a list fetched for the settlement
				// organization, so a row with no settlement organization skips this check.
				if (payOrg != null && settleOrg != null) {
					// 结算组织和付款组织
					String key = String.valueOf(settleOrg.getPkValue()) + "entrypayorg";
					List<Long> orgIds = new ArrayList<Long>(8);
					if (isCache(map, key)) {
						orgIds.addAll(map.get(key));
					}
					else {
						orgIds = OrgHelper.getOrgRelationIncludeSelf((Long) settleOrg.getPkValue(), "10", "08",
								"toorg");
						map.put(key, orgIds);
					}

					if (orgIds != null && orgIds.size() > 0 && !orgIds.contains(payOrg.getPkValue())) {
						String errMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，付款组织“%2$s”不是采购组织可用的付款组织。",
								"OrgValidator_6", "scmc-pm-opplugin", new Object[0]), i + 1, payOrg.getString("number"));
						addMessage(dataEntity, errMsg, ErrorLevel.Error);
					}
				}
			}
		}
	}

	/**
	 * Tests only that the key is present, so a key stored with a null list still counts as cached.
	 */
	private static boolean isCache(Map<String, List<Long>> map, String key) {
		return map.containsKey(key);
	}
}
