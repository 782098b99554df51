/*
 * Checks purchase-order-style bills against two controls: source control (a material needing an
 * approved supplier must have an audited, enabled, unfrozen source list entry in force on the
 * bill's business date for the bill's org and supplier) and purchase batch control (line base
 * quantity against maximum, minimum and packing multiple). validate gathers the bills' orgs, loads
 * two per-org parameters in one batch, then for each bill builds a source list lookup with
 * querySourceListInfo and walks its lines in validateSourceControlAndPurBatch. That method calls
 * validatePurBatch for each line it does not skip. Limits come from the matched source list or
 * from the material's purchase fields, and violations become errors or warnings.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.pm.business.pojo.SourceListInfo;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

public class SouceControlValidator extends AbstractValidator {

	@Override
	public void validate() {

		// With no bills there is nothing to validate and no parameters are loaded.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		int length = this.dataEntities.length;
		Set<Long> orgIds = new HashSet<>(10);

		// First pass only collects distinct org ids, so the parameters can be loaded for all bills
		// in a single call.
		for (int i = 0; i < this.dataEntities.length; i++) {
			ExtendedDataEntity data = this.dataEntities[i];
			DynamicObject bill = data.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			if (org != null) {
				orgIds.add((Long) org.getPkValue());
			}
		}
		// If no bill has an org, no parameter can be resolved, so validation stops here.
		if (orgIds.isEmpty()) {
			return;
		}

		// 加载采购批量控制参数
		AppParam appParam = new AppParam("/JJVO8XV9MVB", "02", null, 0L);
		// The outer map is keyed by org id as a decimal string (getParamByKey parses it back to
		// Long), and each inner map holds that org's parameter values.
		Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,
				new ArrayList<>(orgIds));
		// Missing or blank values fall back to "A" for the control level and "B" for the limit
		// source; in a non-empty result only orgs present in the returned map get an entry.
		Map<Long, String> valiLevelMap = getParamByKey(orgIds, map, "purbatchcontrol", "A");
		Map<Long, String> valiSourceMap = getParamByKey(orgIds, map, "batchcontrolsource", "B");

		for (int i = 0; i < length; i++) {

			ExtendedDataEntity data = this.dataEntities[i];
			DynamicObject bill = data.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			DynamicObject supplier = bill.getDynamicObject("supplier");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

			// Bills lacking org, supplier or lines are skipped, as neither check can build keys or
			// rows for them.
			if (org == null || entrys == null || entrys.isEmpty() || supplier == null) {
				continue;
			}
			Long orgId = (Long) org.getPkValue();
			String validateLevel = valiLevelMap.get(orgId);
			String valiSource = valiSourceMap.get(orgId);

			// Source lists are queried once per bill, scoped to that bill's org, supplier and
			// business date, and reused for every line of it.
			Map<String, SourceListInfo> sourceListInfoMap = this.querySourceListInfo(data, validateLevel, valiSource);

			this.validateSourceControlAndPurBatch(data, sourceListInfoMap, validateLevel, valiSource);
		}

	}

	/**
	 * 校验货源控制及采购批量控制
	 * 
	 * @param data
	 * @param sourceListInfoMap
	 * @param valiSource
	 * @param validateLevel
	 */
	private void validateSourceControlAndPurBatch(ExtendedDataEntity data, Map<String, SourceListInfo> sourceListInfoMap,
			String validateLevel, String valiSource) {

		DynamicObject bill = data.getDataEntity();
		DynamicObject org = bill.getDynamicObject("org");
		Long orgId = (Long) org.getPkValue();
		DynamicObject supplier = bill.getDynamicObject("supplier");
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

		// Rows are numbered j + 1 in messages, so the first line is reported as row 1.
		for (int j = 0; j < entrys.size(); j++) {
			DynamicObject entry = entrys.get(j);
			DynamicObject material = entry.getDynamicObject("material");
			String entryChangeType = entry.getString("entrychangetype");

			// Rows with change type "C" get neither source control nor batch checks.
			if ("C".equals(entryChangeType)) {
				continue;
			}

			SourceListInfo sourceListInfo = null;
			if (material != null) {

				boolean isapprovedsupplier = material.getBoolean("isapprovedsupplier");

				// At level "A", rows whose material is not under approved-supplier control are
				// skipped entirely. The batch check would return at once for "A" anyway.
				if (!isapprovedsupplier && "A".equals(validateLevel)) {
					continue;
				}

				DynamicObject master = material.getDynamicObject("masterid");
				if (master != null) {
					Object masterPkValue = master.getPkValue();
					// Tries the material-level key first, with group id 0, e.g. "100_200_0_300"
					// for org 100, material 200, supplier 300.
					String dimenKey = this.getDimenKey(orgId, (Long) masterPkValue, 0L, (Long) supplier.getPkValue());
					// 货源控制校验
					sourceListInfo = sourceListInfoMap.get(dimenKey);
					// Falls back to a material-group source list, with material id 0, e.g.
					// "100_0_50_300" for group 50, only when no material-level entry matched.
					if (sourceListInfo == null) {
						DynamicObject group = master.getDynamicObject("group");
						if (group != null) {
							Long materialGroupId = (Long) group.getPkValue();
							dimenKey = this.getDimenKey(orgId, 0L, (Long) materialGroupId, (Long) supplier.getPkValue());
							sourceListInfo = sourceListInfoMap.get(dimenKey);
						}
					}
					// A missing source list is an error only for approved-supplier materials, and
					// at every level. Other materials pass through to the batch check with a null
					// sourceListInfo.
					if (sourceListInfo == null && isapprovedsupplier) {
						addMessage(data,
								String.format(
										ResManager.loadKDString("第%1$s行“物料明细”不满足“货源控制”。",
												"SouceControlValidator_0", "scmc-pm-opplugin", new Object[0]),
										j + 1),
								ErrorLevel.Error);
					}
				}
			}

			// 采购批量控制校验
			this.validatePurBatch(data, sourceListInfo, entry, j + 1, validateLevel, valiSource);

		}
	}

	/**
	 * 校验采购批量控制（货源清单或物料采购信息维度）
	 * 
	 * @param data
	 * @param sourceListInfo
	 * @param entry
	 * @param valiSource
	 * @param validateLevel
	 */
	private void validatePurBatch(ExtendedDataEntity data, SourceListInfo sourceListInfo, DynamicObject entry,
			int rowNum, String validateLevel, String valiSource) {

		// 采购批量控制
		if ("A".equals(validateLevel)) {
			// Level "A" disables batch control, so only source control applies.
			return;
		}

		BigDecimal baseQty = entry.getBigDecimal("baseqty");

		// A zero or missing base quantity is not checked. This also keeps getDesQty from dividing
		// by zero.
		if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
			return;
		}

		BigDecimal qty = entry.getBigDecimal("qty");

		// Source list limits are used only when the limit source is "A" and a source list matched.
		// Otherwise the else branch uses the material's own purchase fields.
		if ("A".equals(valiSource) && sourceListInfo != null) {
			// 取货源清单维度的采购批量，全部基本单位
			BigDecimal sourceListMaxOrderBaseQty = sourceListInfo.getMaxOrderBaseQty();
			BigDecimal sourceListMinOrderBaseQty = sourceListInfo.getMinOrderBaseQty();
			BigDecimal sourceListPackingBaseQty = sourceListInfo.getPackingBaseQty();
			// 最大订货量
			if (sourceListMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(sourceListMaxOrderBaseQty) > 0) {
				BigDecimal maxBillQty = this.getDesQty(sourceListMaxOrderBaseQty, qty, baseQty,
						entry.getDynamicObject("unit"));
				// Level "C" picks the blocking wording, and any other level the "continue?"
				// wording. The severity itself is decided in addPurBatchErrorMsg.
				String msg = validateLevel.equals("C")
						? String.format(
								ResManager.loadKDString(
										"第%1$s行，订单数量大于货源清单设置的最大订单量%2$s，无法提交请修改。", "SouceControlValidator_1",
										"scmc-pm-opplugin", new Object[0]),
								rowNum, maxBillQty)
						: String.format(
								ResManager.loadKDString("第%1$s行，订单数量大于货源清单设置的最大订单量%2$s，是否继续？",
										"SouceControlValidator_2", "scmc-pm-opplugin", new Object[0]),
								rowNum, maxBillQty);
				this.addPurBatchErrorMsg(data, msg, validateLevel);
			}
			// 最小订货量
			if (sourceListMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(sourceListMinOrderBaseQty) < 0) {
				BigDecimal minBillQty = this.getDesQty(sourceListMinOrderBaseQty, qty, baseQty,
						entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C")
						? String.format(
								ResManager.loadKDString(
										"第%1$s行，订单数量小于货源清单设置的最小订单量%2$s，无法提交请修改。", "SouceControlValidator_3",
										"scmc-pm-opplugin", new Object[0]),
								rowNum, minBillQty)
						: String.format(
								ResManager.loadKDString("第%1$s行，订单数量小于货源清单设置的最小订单量%2$s，是否继续？",
										"SouceControlValidator_4", "scmc-pm-opplugin", new Object[0]),
								rowNum, minBillQty);
				this.addPurBatchErrorMsg(data, msg, validateLevel);
			}
			// 包装批量
			if (sourceListPackingBaseQty.compareTo(BigDecimal.ZERO) != 0 && !isDivideToInt(baseQty, sourceListPackingBaseQty)) {
				BigDecimal packingBillQty = this.getDesQty(sourceListPackingBaseQty, qty, baseQty,
						entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C")
						? String.format(
								ResManager.loadKDString(
										"第%1$s行，订单数量不符合货源清单设置的包装批量%2$s的整数倍，无法提交请修改。",
										"SouceControlValidator_5", "scmc-pm-opplugin", new Object[0]),
								rowNum, packingBillQty)
						: String.format(
								ResManager.loadKDString("第%1$s行，订单数量不符合货源清单设置的包装批量%2$s的整数倍，是否继续？",
										"SouceControlValidator_6", "scmc-pm-opplugin", new Object[0]),
								rowNum, packingBillQty);
				this.addPurBatchErrorMsg(data, msg, validateLevel);
			}
		} else {

			// Without a material there are no purchase-information limits to compare, so the row
			// passes.
			DynamicObject material = entry.getDynamicObject("material");

			if (material == null) {
				return;
			}

			BigDecimal matMaxOrderBaseQty = material.getBigDecimal("maxbillbaseqty");
			BigDecimal matMinOrderBaseQty = material.getBigDecimal("minbillbaseqty");
			BigDecimal matPackingBaseQty = material.getBigDecimal("packingbaseqty");
			// 最大订货量
			if (matMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(matMaxOrderBaseQty) > 0) {
				BigDecimal maxBillQty = this.getDesQty(matMaxOrderBaseQty, qty, baseQty,
						entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C")
						? String.format(
								ResManager.loadKDString(
										"第%1$s行，订单数量大于物料采购信息设置的最大订单量%2$s，无法提交请修改。", "SouceControlValidator_7",
										"scmc-pm-opplugin", new Object[0]),
								rowNum, maxBillQty)
						: String.format(
								ResManager.loadKDString("第%1$s行，订单数量大于物料采购信息设置的最大订单量%2$s，是否继续？",
										"SouceControlValidator_8", "scmc-pm-opplugin", new Object[0]),
								rowNum, maxBillQty);
				this.addPurBatchErrorMsg(data, msg, validateLevel);
			}
			// 最小订货量
			if (matMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(matMinOrderBaseQty) < 0) {
				BigDecimal minBillQty = this.getDesQty(matMinOrderBaseQty, qty, baseQty,
						entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C")
						? String.format(
								ResManager.loadKDString(
										"第%1$s行，订单数量小于物料采购信息设置的最小订单量%2$s，无法提交请修改。", "SouceControlValidator_9",
										"scmc-pm-opplugin", new Object[0]),
								rowNum, minBillQty)
						: String.format(
								ResManager.loadKDString("第%1$s行，订单数量小于物料采购信息设置的最小订单量%2$s，是否继续？",
										"SouceControlValidator_10", "scmc-pm-opplugin", new Object[0]),
								rowNum, minBillQty);
				this.addPurBatchErrorMsg(data, msg, validateLevel);
			}
			// 包装批量
			if (matPackingBaseQty.compareTo(BigDecimal.ZERO) != 0 && !isDivideToInt(baseQty, matPackingBaseQty)) {
				BigDecimal packingBillQty = this.getDesQty(matPackingBaseQty, qty, baseQty,
						entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C")
						? String.format(
								ResManager.loadKDString(
										"第%1$s行，订单数量不符合物料采购信息设置的包装批量%2$s的整数倍，无法提交请修改。",
										"SouceControlValidator_11", "scmc-pm-opplugin", new Object[0]),
								rowNum, packingBillQty)
						: String.format(
								ResManager.loadKDString("第%1$s行，订单数量不符合物料采购信息设置的包装批量%2$s的整数倍，是否继续？",
										"SouceControlValidator_12", "scmc-pm-opplugin", new Object[0]),
								rowNum, packingBillQty);
				this.addPurBatchErrorMsg(data, msg, validateLevel);
			}
		}

	}

	/**
	 * 判断是否整除
	 * 
	 * @param qty1
	 * @param qty2
	 * @return
	 */
	private boolean isDivideToInt(BigDecimal qty1, BigDecimal qty2) {
		// BigDecimal.remainder works on decimals too, so 2.5 with packing 0.5 gives remainder 0
		// and counts as a whole multiple.
		BigDecimal remainder = qty1.remainder(qty2);
		boolean flag = remainder.compareTo(BigDecimal.ZERO) == 0;

		return flag;
	}

	/**
	 * 将基本单位数量按订单数量与基本数量的比例换算为订单单位数量
	 * 
	 * @param srcBaseQty
	 * @param qty
	 * @param baseQty
	 * @param unit
	 * @return
	 */
	private BigDecimal getDesQty(BigDecimal srcBaseQty, BigDecimal qty, BigDecimal baseQty, DynamicObject unit) {
		// Takes the decimal places from the unit, or 10 when it has none.
		int precision = unit.get("precision") == null ? 10 : (int) unit.get("precision");
		String precisionAccount = (String) unit.get("precisionaccount");
		RoundingMode roundingMode = RoundingMode.HALF_UP;

		// The unit's precisionaccount picks the rounding: "3" rounds up, "2" truncates, and
		// anything else rounds half up.
		if ("3".equals(precisionAccount)) {
			roundingMode = RoundingMode.UP;
		} else if ("2".equals(precisionAccount)) {
			roundingMode = RoundingMode.DOWN;
		}
		// Scales the base-unit limit by the line's qty/baseQty ratio. E.g. a limit of 50, qty 5
		// and baseQty 60 give 50*5/60 = 4.1666…; at precision 0 that is 4 half up, 5 with UP, 4
		// with DOWN.
		BigDecimal desQty = srcBaseQty.multiply(qty).divide(baseQty, precision, roundingMode);

		return desQty;
	}

	/**
	 * 查找货源清单
	 * 
	 * @param data
	 * @param validateLevel
	 * @param valiSource
	 * @return
	 */
	private Map<String, SourceListInfo> querySourceListInfo(ExtendedDataEntity data, String validateLevel, String valiSource) {
		// The map is keyed by getDimenKey, so the lookups in validateSourceControlAndPurBatch must
		// build keys the same way, with 0 in the unused material or group slot.
		Map<String, SourceListInfo> sourceListInfoMap = new HashMap<>(10);

		// 获取单据信息
		DynamicObject bill = data.getDataEntity();
		DynamicObject org = bill.getDynamicObject("org");
		DynamicObject supplier = bill.getDynamicObject("supplier");
		Date bizTime = bill.getDate("biztime");
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

		// Without a business date no effective window can be tested, so the map stays empty and
		// every approved-supplier row will then fail source control.
		if (org == null || supplier == null || bizTime == null || entrys == null || entrys.isEmpty()) {
			return sourceListInfoMap;
		}

		Long orgId = (Long) org.getPkValue();
		Long supplierId = (Long) supplier.getPkValue();

		// 找出物料和物料分类
		List<Long> materialIds = new ArrayList<>(entrys.size());
		List<Long> materialGroupIds = new ArrayList<>(entrys.size());

		for (DynamicObject entry : entrys) {
			DynamicObject material = entry.getDynamicObject("material");
			String entryChangeType = entry.getString("entrychangetype");

			// Cancelled rows are not looked up, matching their skipping during validation.
			if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
				continue;
			}

			if (material == null) {
				continue;
			}

			boolean isapprovedsupplier = material.getBoolean("isapprovedsupplier");
			// Non-approved materials are queried only when level is not "A" and the limit source
			// is "A", the only case where their source list quantities feed batch control.
			if (!isapprovedsupplier) {
				if ("A".equals(validateLevel)) {
					continue;
				} else {
					boolean flag = "A".equals(valiSource);
					if (!flag) {
						continue;
					}
				}
			}
			DynamicObject master = material.getDynamicObject("masterid");
			if (master != null) {
				materialIds.add((Long) master.getPkValue());
				DynamicObject group = master.getDynamicObject("group");
				if (group != null) {
					materialGroupIds.add((Long) group.getPkValue());
				}
			}
		}

		// With no material ids nothing is queried and the map stays empty.
		if (!materialIds.isEmpty()) {
			// 构造查询条件
			QFilter q1 = new QFilter("status", "=",
					StatusEnum.AUDIT.getValue());
			QFilter q2 = new QFilter("enable", "=",
					EnableStatusEnum.ENABLE.getValue());// 启用
			QFilter q3 = new QFilter("org", "=", orgId);
			QFilter q4 = new QFilter("supplier", "=", supplierId);
			// Effective and expiry dates are inclusive, so an entry that starts or ends on the
			// business date still applies.
			QFilter q5 = new QFilter("entryentity.effectdate", "<=",
					bizTime);
			QFilter q6 = new QFilter("entryentity.expirydate", ">=",
					bizTime);
			QFilter q7 = null;
			QFilter q71 = new QFilter("entryentity.type",
					"=", SourceListTypeEnum.MATERIAL.getValue());
			QFilter q72 = new QFilter(
					"entryentity.material.masterid", "in",
					materialIds);
			QFilter q8 = new QFilter("entryentity.frozenstatus", "=",
					FrozenStatusEnum.UNFROZEN.getValue());
			// Entries must be material-type for one of the collected materials, or group-type for
			// one of the collected groups. The group alternative is added only when at least one
			// group was collected.
			if (materialGroupIds.isEmpty()) {
				q7 = q71.and(q72);
			} else {
				QFilter q73 = new QFilter("entryentity.type",
						"=", SourceListTypeEnum.MATERIALGROUP.getValue());
				QFilter q74 = new QFilter("entryentity.materialsort", "in",
						materialGroupIds);
				q7 = q71.and(q72).or(q73.and(q74));
			}
			DynamicObjectCollection query = QueryServiceHelper
					.query("pm_sourcelist",
							"id,org,supplier,status,enable,entryentity.type type,entryentity.material.masterid material,entryentity.materialsort materialsort,entryentity.minbillbaseqty minbillbaseqty,entryentity.maxbillbaseqty maxbillbaseqty,entryentity.packingbaseqty packingbaseqty",
							new QFilter[] { q1, q2, q3, q4, q5, q6, q7, q8 });// 查询货源清单

			if (query != null && !query.isEmpty()) {

				for (DynamicObject dyn : query) {
					String type = dyn.getString("type");

					// The unused id stays 0 so keys line up with the lookup keys built per row.
					Long materialId = 0L;
					Long materialGroupId = 0L;

					if (SourceListTypeEnum.MATERIAL.getValue().equals(type)) {
						materialId = dyn.getLong("material");
					} else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type)) {
						materialGroupId = dyn.getLong("materialsort");
					}
					Long sourceListOrgId = dyn.getLong("org");
					Long sourceListSupplierId = dyn.getLong("supplier");
					BigDecimal minorderbaseqty = dyn.getBigDecimal("minbillbaseqty");
					BigDecimal maxorderbaseqty = dyn.getBigDecimal("maxbillbaseqty");
					BigDecimal packingbaseqty = dyn.getBigDecimal("packingbaseqty");
					// Entries that produce the same key overwrite one another, so the last row
					// returned wins.
					sourceListInfoMap.put(this.getDimenKey(sourceListOrgId, materialId, materialGroupId, sourceListSupplierId),
							new SourceListInfo(minorderbaseqty, maxorderbaseqty, packingbaseqty));

				}
			}
		}

		return sourceListInfoMap;
	}

	/**
	 * 获取key值
	 * 
	 * @param orgId
	 * @param materialId
	 * @param materialGroupId
	 * @param supplierId
	 * @return
	 */
	private String getDimenKey(Long orgId, Long materialId, Long materialGroupId, Long supplierId) {
		StringBuilder sb = new StringBuilder();

		// Joins the four ids with underscores. Fields of variable length could collide without a
		// separator.
		sb.append(orgId).append("_").append(materialId).append("_").append(materialGroupId).append("_").append(supplierId);

		return sb.toString();
	}

	/**
	 * 批量参数
	 * 
	 * @param orgIds
	 * @param allParams
	 * @param paramKey
	 * @param defValue
	 * @return
	 */
	private Map<Long, String> getParamByKey(Set<Long> orgIds, Map<String, Map<String, Object>> allParams, String paramKey, String defValue) {

		HashMap<Long, String> result = new HashMap<>();

		// 组织还未配置
		if (allParams == null || allParams.isEmpty()) {
			// With no parameters at all, every org gets the default value.
			orgIds.forEach(orgId -> {
				result.put(orgId, defValue);
			});
			return result;
		}

		for (Map.Entry<String, Map<String, Object>> entry : allParams.entrySet()) {

			Map<String, Object> value = entry.getValue();
			String resultKey = entry.getKey();

			if (value == null || resultKey == null) {
				continue;
			}

			Object paramValueObj = value.get(paramKey);
			// Non-string or blank values are treated as unset and replaced by the default.
			String paramValue = paramValueObj instanceof String
					&& StringUtils.isNotBlank((String) paramValueObj) ? (String) paramValueObj
					: defValue;
			result.put(Long.parseLong(resultKey), paramValue);
		}

		return result;

	}

	/**
	 * 添加错误消息
	 * 
	 * @param data
	 * @param msg
	 * @param valiLevel
	 */
	private void addPurBatchErrorMsg(ExtendedDataEntity data, String msg, String valiLevel) {
		ErrorLevel level = ErrorLevel.Error;
		// Only level "B" downgrades batch violations to warnings. "C" and any other value raise
		// errors.
		if ("B".equals(valiLevel)) {
			level = ErrorLevel.Warning;
		}
		addMessage(data, msg, level);
	}

}
