/*
 * Implements the purchase source-list services over pm_sourcelist. Three read services parse a
 * JSON request, keep enabled, audited, unfrozen entries for the given organisation and materials,
 * and test whether a business date falls inside each entry's window; they return a serialized
 * InvokeResult string, with validation and query problems returned as failure results.
 * batchAddSourceList builds and numbers new lists from plain maps, and batchUpdateSourceList
 * shortens the expiry of matching interface-created entries. expirationSourceList and
 * updateSourceListTermOfValidity share one pipeline keyed by entry id: invalid or unknown entries
 * are reported and removed from the caller's map, the rest are frozen or re-dated and saved, and
 * addResultByOpR turns the save outcome into one status map per entry.
 */
package kd.scmc.pm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.customMSvalidation.CustomMSValidationUtils;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.SourceInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.SourceInParamterDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.SourceOutParamterDTO;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.mservice.api.SourceService;
import kd.scmc.pm.utils.DateUtil;

public class SourceServiceImpl implements SourceService {

	/**
	 * Writes the raw request at start and the serialized reply at end for the calls that use
	 * startInfo/endInfo, under the pm application.
	 */
	private static final TrackLogService trackLog = new TrackLogService(SourceServiceImpl.class, "pm");

	private static final Log log = LogFactory.getLog(SourceServiceImpl.class);

	/**
	 * Selects and reads both use this constant, so the key read from a query row always matches
	 * the selected path.
	 */
	public static final String ISVMI = "entryentity.isvmi"; // 是否Vmi

	/**
	 * Initial capacity for result lists and maps; they still grow past it when more rows arrive.
	 */
	private static final int CONTAINER_SIZE = 16;

	/**
	 * Field path of a source-list entry's material master id; the queries in this class spell the
	 * same path inline.
	 */
	public static final String MATERIALMASTERID = "entryentity.material.masterid";

	/**
	 * 采购货源ASL服务：根据采购组织、供应商、物料查询业务日期内有效的货源清单.
	 */
	@Override
	public String invokeSourceService(String invokeparamter) {
		trackLog.startInfo(invokeparamter);
		// 请求的参数
		log.info("【采购货源ASL】服务的请求的参数如下  --> " + invokeparamter);
		// 参数校验
		SourceInParamterDTO invoke = null;

		// 参数类型匹配
		try {
			// Parsing and the value check share one try, so an exception from either ends in the
			// same generic JSON-format failure reply.
			invoke = JSONObject.parseObject(invokeparamter, SourceInParamterDTO.class);
			// 参数值检查
			InvokeResult checkQuotaCalculate = CustomMSValidationUtils.checkQuotaCalculate(invoke);
			// A failed check is serialized as-is, so the caller sees the validator's own message
			// rather than a generic one.
			if (!checkQuotaCalculate.isSuccess()) {
				String jsonString = SerializationUtils.toJsonString(checkQuotaCalculate);
				trackLog.endInfo(jsonString);
				return jsonString;
			}
		} catch (Exception e) {
			String jsonString = SerializationUtils.toJsonString(
					InvokeResult.failure(ResManager.loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。",
							"SourceServiceImpl_0", "scmc-pm-mservice", new Object[0])));
			trackLog.endInfo(jsonString);
			log.error("传递的参数json中,存在如下问题:".concat(e.getLocalizedMessage()));
			return jsonString;
		}
		// 采购组织
		Long purchaseOrgId = invoke.getPurchaseOrgId();
		// 供应商
		Long supplierId = invoke.getSupplierId();
		// 查询条件：采购组织+供应商+物料
		QFilter qFilter = new QFilter("org", "=", purchaseOrgId);
		// Each and() narrows the same filter: organisation and supplier are fixed for the whole
		// request, while materials vary per detail line.
		qFilter.and(new QFilter("supplier", "=", supplierId));
		// 查询物料
		List<SourceInDetailDTO> billentry = invoke.getBillentry();
		// 物料统计
		Set<Long> materialIdSet = new HashSet<>(billentry.size());
		// Collecting into a set merges repeated materials into one IN value; matching below still
		// runs once for every request line.
		for (SourceInDetailDTO dto : billentry) {
			Long materialId = dto.getMaterialId();
			materialIdSet.add(materialId);
		}
		// Filtering on entry fields makes the query return one row per matching entry with header
		// fields repeated, which is why the loop below compares material and dates row by row.
		qFilter.and(new QFilter("entryentity.material.masterid", "in", materialIdSet));
		// 数据状态
		qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		// Together with the enable and frozen conditions, a disabled, unaudited or frozen entry
		// never reaches the date check.
		qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
		qFilter.and(new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue()));// 解冻
		List<String> selectlistFields = new ArrayList<String>();
		Collections.addAll(selectlistFields, "id", // 货源清单单据id
				"entryentity.id", // 货源清单分录id
				"org", // 采购组织
				"supplier", // 供应商
				"number", // 编码
				"entryentity.material.masterid", // 物料主ID
				ISVMI, // 是否VMI
				"entryentity.effectdate", // 生效日期
				"entryentity.expirydate", // 失效日期
				"entryentity.purchaseunit", // 采购单位
				"entryentity.maxbillqty", // 单据最大数量
				"entryentity.minbillqty", // 单据最小数量
				"entryentity.packagebatchqty", // 包装批量
				"entryentity.packingbaseqty", // 包装基本数量
				"entryentity.packingqty"); // 包装数量
		// Joined into the comma-separated select string the query API expects.
		String selectFields = selectlistFields.stream().collect(Collectors.joining(","));

		DynamicObjectCollection rowData = null;
		try {
			// QueryServiceHelper returns flat rows keyed by the selected dotted paths, so values
			// below are read back with those same paths.
			rowData = QueryServiceHelper.query("pm_sourcelist", selectFields, qFilter.toArray(), null);
		} catch (Exception e) {
			log.error("货源清单查询中,存在如下问题:".concat(e.getLocalizedMessage()));
			return SerializationUtils.toJsonString(InvokeResult.failure(
					ResManager.loadKDString("货源清单查询中,存在如下问题:", "SourceServiceImpl_1", "scmc-pm-mservice", new Object[0])
							.concat(e.getLocalizedMessage())));
		}
		List<SourceOutParamterDTO> outParamter = new ArrayList<>(CONTAINER_SIZE);// 接口返回参数
		// A null or empty result skips all matching and falls through to the "no source list data"
		// failure at the end.
		if (rowData != null && !rowData.isEmpty()) {
			for (SourceInDetailDTO dto : billentry) {
				// 业务日期
				Date bizDate = convertStrToDate(dto.getBizDate());
				// A line whose business date cannot be parsed produces no output row, so the reply
				// can hold fewer rows than the request has lines.
				if (bizDate == null) {
					continue;
				}
				Long materialId = dto.getMaterialId();
				Long srcBillEntryId = dto.getSrcBillEntryId();
				Long srcBillId = dto.getSrcBillId();
				// Both window ends are inclusive: the test only rejects a business date before the
				// effective date or after the expiry date, so a date equal to either end matches.
				// Rows are scanned in the order the query returns them, with no ordering
				// requested.
				for (DynamicObject row : rowData) {
					// 物料
					Long materid = row.getLong("entryentity.material.masterid");
					// 生效日期
					Date effectdate = row.getDate("entryentity.effectdate");
					// 失效日期
					Date expirydate = row.getDate("entryentity.expirydate");
					// 有效的货源清单
					if (materialId.equals(materid) && !bizDate.before(effectdate) && !bizDate.after(expirydate)) {
						// 货源清单编码
						String number = row.getString("number");
						// 是否VMI
						Boolean isVmi = row.getBoolean(ISVMI);
						// 采购单位
						Long unitId = row.getLong("entryentity.purchaseunit");
						// 单据最大数量
						BigDecimal maxbillqty = row.getBigDecimal("entryentity.maxbillqty");
						// 单据最小数量
						BigDecimal minbillqty = row.getBigDecimal("entryentity.minbillqty");
						// 包装批量
						BigDecimal packagebatchqty = row.getBigDecimal("entryentity.packagebatchqty");
						// 包装数量
						BigDecimal packingQty = row.getBigDecimal("entryentity.packingqty");
						// 包装基本数量
						BigDecimal packingBaseQty = row.getBigDecimal("entryentity.packingbaseqty");
						// 只取第一条匹配的货源清单
						SourceOutParamterDTO acceptMSResult = SourceOutParamterDTO.acceptMSResult(purchaseOrgId,
								materialId, supplierId, number, effectdate, expirydate, isVmi, unitId, maxbillqty,
								minbillqty, packagebatchqty, srcBillId, srcBillEntryId);
						// The factory method takes no packing quantities, so they are set on the
						// result afterwards.
						acceptMSResult.setPackingbaseqty(packingBaseQty);
						acceptMSResult.setPackingqty(packingQty);
						outParamter.add(acceptMSResult);
						// Stops at the first valid list for this line, giving at most one output
						// per request line.
						break;
					}
				}
			}
			// 返回业务数据
			InvokeResult successdata = InvokeResult.success(outParamter);
			// Logs the InvokeResult object itself, before it is serialized for the reply.
			log.info("【采购货源ASL】服务的返回业务数据如下  --> " + successdata);
			return SerializationUtils.toJsonString(successdata);
		}
		// 返回业务数据
		log.warn("未查询出货源清单的相关数据。");

		// Reached only when the query found no rows at all.
		return SerializationUtils.toJsonString(InvokeResult.failure(ResManager
				.loadKDString("未查询出货源清单的相关数据。", "SourceServiceImpl_2", "scmc-pm-mservice", new Object[0])));
	}

	/**
	 * 采购货源控制服务：判断每个源单分录在业务日期内是否存在有效的货源清单.
	 */
	@Override
	public String invokeSourceControl(String invokeparamter) {
		trackLog.startInfo(invokeparamter);
		// 请求的参数
		log.info("【采购货源ASL】服务的请求的参数如下  --> " + invokeparamter);
		// 参数校验
		SourceInParamterDTO invoke = null;
		// 参数类型匹配
		try {
			// Uses the same validator as invokeSourceService, so both services accept the same
			// request shape.
			invoke = JSONObject.parseObject(invokeparamter, SourceInParamterDTO.class);
			// 参数值检查
			InvokeResult checkQuotaCalculate = CustomMSValidationUtils.checkQuotaCalculate(invoke);
			if (!checkQuotaCalculate.isSuccess()) {
				return SerializationUtils.toJsonString(checkQuotaCalculate);
			}
		} catch (Exception e) {
			log.error("传递的参数json中,存在如下问题:".concat(e.getLocalizedMessage()));
			return SerializationUtils.toJsonString(InvokeResult.failure(
					ResManager.loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。",
							"SourceServiceImpl_0", "scmc-pm-mservice", new Object[0])));
		}
		// 采购组织
		Long purchaseOrgId = invoke.getPurchaseOrgId();
		// 供应商
		Long supplierId = invoke.getSupplierId();
		// 查询条件：采购组织+供应商+物料
		QFilter qFilter = new QFilter("org", "=", purchaseOrgId);
		// Same filter as invokeSourceService; only ids, material and dates are selected because
		// this service reports presence of a list, not its details.
		qFilter.and(new QFilter("supplier", "=", supplierId));
		// 查询物料
		List<SourceInDetailDTO> billentry = invoke.getBillentry();
		// 物料统计
		Set<Long> materialIdSet = new HashSet<>(billentry.size());
		for (SourceInDetailDTO dto : billentry) {
			Long materialId = dto.getMaterialId();
			materialIdSet.add(materialId);
		}
		qFilter.and(new QFilter("entryentity.material.masterid", "in", materialIdSet));
		// 数据状态
		qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
		qFilter.and(new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue()));// 解冻
		List<String> selectlistFields = new ArrayList<>();
		Collections.addAll(selectlistFields, "id", // 货源清单单据id
				"entryentity.id", // 货源清单分录id
				"entryentity.material.masterid", // 物料主ID
				"entryentity.effectdate", // 生效日期
				"entryentity.expirydate"); // 失效日期
		String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
		DynamicObjectCollection rowData = null;
		try {
			rowData = QueryServiceHelper.query("pm_sourcelist", selectFields, qFilter.toArray(), null);
		} catch (Exception e) {
			log.error("货源控制服务中,存在如下问题:".concat(e.getLocalizedMessage()));
			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager
					.loadKDString("货源控制服务中,存在如下问题:", "SourceServiceImpl_3", "scmc-pm-mservice", new Object[0])
					.concat(e.getLocalizedMessage())));
		}
		// 返回参数
		List<SourceOutParamterDTO> outdata = new ArrayList<>();
		// Unlike invokeSourceService, an empty query result is not a failure: the else branch
		// answers every line with false.
		if (rowData != null && rowData.size() != 0) {
			for (SourceInDetailDTO dto : billentry) {
				// 业务日期
				Date bizDate = convertStrToDate(dto.getBizDate());
				// Lines with unparsable business dates are left out of the reply rather than
				// answered false.
				if (bizDate == null) {
					continue;
				}
				Long materialId = dto.getMaterialId();
				// Starts false and becomes true on the first row whose material matches and whose
				// inclusive window contains the business date.
				Boolean flag = Boolean.FALSE;
				for (DynamicObject row : rowData) {
					// 物料
					Long materid = row.getLong("entryentity.material.masterid");
					// 生效日期
					Date effectdate = row.getDate("entryentity.effectdate");
					// 失效日期
					Date expirydate = row.getDate("entryentity.expirydate");
					// 有效的货源清单
					if (materialId.equals(materid) && !bizDate.before(effectdate) && !bizDate.after(expirydate)) {
						flag = Boolean.TRUE;
						break;
					}
				}
				// One answer per usable line, keyed by the caller's source bill and entry ids so
				// the caller can match answers to its own rows.
				SourceOutParamterDTO acceptMSResult = SourceOutParamterDTO.acceptMSResult(dto.getSrcBillId(),
						dto.getSrcBillEntryId(), flag);
				outdata.add(acceptMSResult);
			}
		} else {
			// No valid list at all: every line, including one with an unparsable date, is answered
			// false.
			billentry.forEach(dto -> {
				outdata.add(SourceOutParamterDTO.acceptMSResult(dto.getSrcBillId(), dto.getSrcBillEntryId(), Boolean.FALSE));
			});
		}
		// Success is returned whenever the request parsed, whether or not any line found a valid
		// list.
		InvokeResult success = InvokeResult.success(outdata);
		log.info("【采购货源控制】服务的返回业务数据如下  --> " + success);
		String jsonString = SerializationUtils.toJsonString(success);
		trackLog.endInfo(jsonString);
		return jsonString;
	}

	/**
	 * 将业务日期字符串(yyyy-MM-dd)转换为日期，格式错误时返回null
	 */
	private Date convertStrToDate(String bizDate) {
		// A new formatter per call, because SimpleDateFormat keeps mutable parsing state and must
		// not be shared between threads.
		SimpleDateFormat simpleFomate = new SimpleDateFormat("yyyy-MM-dd");
		Date bizTime = null;
		try {
			// parse reads only the leading yyyy-MM-dd part, so trailing text such as a time is
			// ignored and the result is midnight local time; the formatter is lenient, so an
			// out-of-range month or day rolls over instead of failing.
			bizTime = simpleFomate.parse(bizDate);
		} catch (ParseException e) {
			// The failure is only logged and null is returned; callers check for null.
			log.error("日期格式化异常！！！" + e.getMessage());
		}
		return bizTime;
	}

	/**
	 * For each requested material, finds every supplier with a valid list in the purchase
	 * organisation on one shared business date; the request carries no supplier and one bizDate
	 * for all materials.
	 */
	@Override
	public String invokeSourceSupplier(String invokeparamter) {
		trackLog.startInfo(invokeparamter);
		// 请求的参数
		if (log.isInfoEnabled()) {
			log.info("【采购货源供应商】服务的请求的参数如下  -->{} ", invokeparamter);
		}
		// 参数校验
		SourceInParamterDTO invoke = null;
		// 参数类型匹配
		try {
			invoke = JSONObject.parseObject(invokeparamter, SourceInParamterDTO.class);
			// 参数值检查
			InvokeResult checkQuotaCalculate = CustomMSValidationUtils.checkSourceSupplier(invoke);
			if (!checkQuotaCalculate.isSuccess()) {
				return SerializationUtils.toJsonString(checkQuotaCalculate);
			}
		} catch (Exception e) {
			log.error("传递的参数json中,存在如下问题:{}", e.getLocalizedMessage());
			return SerializationUtils.toJsonString(InvokeResult.failure(
					ResManager.loadKDString("传递的请求参数的JSON数据，不符接口要求，请您仔细阅读接口文档并检查参数类型。",
							"SourceServiceImpl_0", "scmc-pm-mservice", new Object[0])));
		}
		// 采购组织
		Long purchaseOrgId = invoke.getPurchaseOrgId();
		// 查询条件：采购组织+物料
		QFilter qFilter = new QFilter("org", "=", purchaseOrgId);
		// 查询物料
		List<Long> materialIds = invoke.getMaterialIds();
		// materialIds is used as given, with no de-duplication; a repeated id is matched and
		// reported again in the loop below.
		qFilter.and(new QFilter("entryentity.material.masterid", "in", materialIds));
		// 数据状态
		qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
		qFilter.and(new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue()));// 解冻
		// 货源清单单据id
		// 货源清单分录id
		// 供应商
		// 物料主ID
		// 生效日期
		// 失效日期
		// 采购组织
		String selectFields = "id,entryentity.id,supplier,entryentity.material.masterid,entryentity.effectdate,entryentity.expirydate,org";
		DynamicObjectCollection rowData = null;
		try {
			// Selecting supplier with no supplier condition lets one query return the lists of
			// every supplier of the organisation.
			rowData = QueryServiceHelper.query("pm_sourcelist", selectFields, qFilter.toArray(), null);
		} catch (Exception e) {
			log.error("货源清单查询中,存在如下问题:{}", e.getLocalizedMessage());
			return SerializationUtils.toJsonString(InvokeResult.failure(
					ResManager.loadKDString("货源清单查询中,存在如下问题:", "SourceServiceImpl_1", "scmc-pm-mservice", new Object[0])
							.concat(e.getLocalizedMessage())));
		}
		List<SourceOutParamterDTO> outParamter = new ArrayList<>(CONTAINER_SIZE);// 接口返回参数
		// 无有效供应商的物料
		Set<Long> notExit = new HashSet<>();
		// A null or empty result goes straight to the "no supplier data" failure at the end.
		if (rowData != null && !rowData.isEmpty()) {
			// 业务日期
			Date bizDate = convertStrToDate(invoke.getBizDate());
			// If the shared business date does not parse, no material is checked and notExit stays
			// empty, so for a non-empty material list the code below returns success with an empty
			// list.
			if (bizDate != null) {
				for (Long materialId : materialIds) {
					boolean flag = false;
					// No break here: each valid row for the material adds a pair, so a material
					// with lists from two suppliers yields two results.
					for (DynamicObject row : rowData) {
						// 物料
						Long masterid = row.getLong("entryentity.material.masterid");
						// 生效日期
						Date effectdate = row.getDate("entryentity.effectdate");
						// 失效日期
						Date expirydate = row.getDate("entryentity.expirydate");
						// 有效的货源清单
						if (materialId.equals(masterid) && !bizDate.before(effectdate) && !bizDate.after(expirydate)) {
							flag = true;
							// 供应商
							Long supplierId = row.getLong("supplier");
							outParamter.add(SourceOutParamterDTO.acceptMSResult(materialId, supplierId));
						}
					}
					// A material with no valid row is reported with supplier id 0 and also counted
					// in notExit.
					if (!flag) {
						notExit.add(materialId);
						outParamter.add(SourceOutParamterDTO.acceptMSResult(materialId, 0L));
					}
				}
			}
			InvokeResult successdata = null;
			// Failure only when no material found a supplier. Example: materials 5 and 6 with a
			// valid row only for 5 give notExit size 1 of 2, so success carries (5, its supplier)
			// and (6, 0).
			if (notExit.size() == materialIds.size()) {
				successdata = InvokeResult.failure(ResManager
						.loadKDString("物料无相应供应商数据。", "SourceServiceImpl_4", "scmc-pm-mservice", new Object[0]));
			} else {
				successdata = InvokeResult.success(outParamter);
			}
			// 返回业务数据
			String result = SerializationUtils.toJsonString(successdata);
			if (log.isInfoEnabled()) {
				log.info("【采购货源供应商的返回参数如下】  -->{}", result);
			}
			trackLog.endInfo(result);
			return result;
		}
		// Reached when the query returned nothing for any requested material.
		if (log.isWarnEnabled()) {
			log.warn("物料全部不存在相应的供应商数据。");
		}
		// 物料无相应供应商数据。
		return SerializationUtils.toJsonString(InvokeResult.failure(
				ResManager.loadKDString("物料无相应供应商数据。", "SourceServiceImpl_4", "scmc-pm-mservice", new Object[0])));
	}

	/**
	 * Creates one source list per request header from plain maps, with rows of type A (a material)
	 * or B (a material class), and reports a status map per request entry.
	 */
	@Override
	public String batchAddSourceList(List<Map<String, Object>> invokeparamter) {
		log.info("请求货源清单新增接口参数：{}", invokeparamter);
		List<Map<String, Object>> result = new ArrayList<>(CONTAINER_SIZE);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_sourcelist");
		// Parsed once and used as the default expiry for entries that omit expirydate.
		Date bizTime = convertStrToDate("2099-12-31");
		try {
			// Runs inside try because checkParamater casts map values, and a wrong value type
			// throws ClassCastException, which is reported as the exception-message failure.
			InvokeResult checkParamater = checkParamater(invokeparamter);
			if (!checkParamater.isSuccess()) {
				return SerializationUtils.toJsonString(checkParamater);
			}
		} catch (Exception e) {
			log.info("参数不符合接口类型，异常信息如下：{}", e.getLocalizedMessage());
			return SerializationUtils.toJsonString(InvokeResult.failure(String.format(
					ResManager.loadKDString("异常信息如下：%1$s。", "SourceServiceImpl_20", "scmc-pm-mservice", new Object[0]),
					e.getMessage())));
		}
		// 批量生成主键id
		int size = invokeparamter.size();
		// Counts every entry in the request, including ones later rejected as duplicates, so
		// entryIds is large enough for the index used below.
		int entrysize = getParamEntrySize(invokeparamter);
		// Ids are allocated in bulk before any bill is built: one per header and one per request
		// entry.
		long[] ids = DBServiceHelper.genLongIds(dataEntityType.getAlias(), size);
		// The entry collection's item type supplies the alias used to allocate entry ids, separate
		// from the header ids above.
		EntryProp entryEntity = (EntryProp) dataEntityType.findProperty("entryentity");
		long[] entryIds = DBServiceHelper.genLongIds(entryEntity.getDynamicCollectionItemPropertyType().getAlias(),
				entrysize);
		List<DynamicObject> bills = new ArrayList<>(size);
		// Holds keys from setBizUniqueID across all headers of this request; the first row with a
		// key wins and any later row with the same key is rejected.
		Map<String, Long> bizUniqueIDs = new HashMap<>(size);
		int idsIndex = 0;
		int entryIdsIndex = 0;
		// 第一个参数为货源清单分录id，第二个为传进来的参数 id
		Map<Long, Long> sourceListEntryIdAndParamEntryId = new HashMap<>(entrysize);
		// An explicit iterator lets a header that ends with no rows be removed from invokeparamter
		// while walking it; this changes the caller's list, which must support removal.
		Iterator<Map<String, Object>> iterator = invokeparamter.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> billhead = iterator.next();
			// 构造空单据对象
			DynamicObject sourcelistbill = new DynamicObject(dataEntityType);
			// 获取单据参数
			Long org = (Long) billhead.get("org");
			// The caller's header id, echoed back in result maps; the saved bill gets pkValue
			// instead.
			Long id = (Long) billhead.get("id");
			Long supplier = (Long) billhead.get("supplier");
			Long modifier = (Long) billhead.get("modifier");
			Date modifytime = (Date) billhead.get("modifytime");
			// The calendar starts at the current time and is moved to modifytime only when one is
			// given.
			Calendar calendar = Calendar.getInstance();
			if (modifytime != null) {
				calendar.setTime(modifytime);
			}
			// Audit time is modify time plus ten seconds, e.g. a modify time of 10:00:00 gives
			// 10:00:10; without modifytime it is now plus ten seconds.
			calendar.add(Calendar.SECOND, 10);
			Date audittime = calendar.getTime();
			// 生成单据ID
			long pkValue = ids[idsIndex++];
			sourcelistbill.set("id", pkValue);
			sourcelistbill.set("org", org);
			// Both the reference field and its _id column are filled from the same id.
			sourcelistbill.set("org_id", org);
			sourcelistbill.set("supplier", supplier);
			sourcelistbill.set("supplier_id", supplier);
			sourcelistbill.set("creator", modifier);
			sourcelistbill.set("createtime", modifytime);
			sourcelistbill.set("auditor", modifier);
			sourcelistbill.set("audittime", audittime);
			// Status and enable are written directly on the new bill, so it is saved without a
			// separate submit or audit step.
			sourcelistbill.set("status", "C");
			sourcelistbill.set("enable", 1);
			// 获取单据分录数据
			List<Map<String, Object>> entryentity = getBatchData(billhead);
			// Rows are added to the bill's own entry collection, so the bill owns them when it is
			// saved.
			DynamicObjectCollection rows = sourcelistbill.getDynamicObjectCollection("entryentity");
			// seq counts only rows actually added, so a rejected duplicate leaves no gap in the
			// sequence.
			int rowIndex = 1;
			for (Map<String, Object> entity : entryentity) {
				// 批量生成分录id
				long entryPk = entryIds[entryIdsIndex++];
				// entryPk was taken from entryIds before any skip check, so a rejected duplicate
				// still uses up its allocated id.
				String type = (String) entity.get("type");
				Long entryid = (Long) entity.get("entryid");
				Date effectdate = (Date) entity.get("effectdate");
				Date expirydate = (Date) entity.get("expirydate");
				// checkParamater rejects a row with a missing date when modifytime is also
				// missing, so modifytime is non-null whenever a date is defaulted here.
				if (effectdate == null) {
					effectdate = DateUtil.getDate(modifytime);
				}
				if (expirydate == null) {
					expirydate = bizTime;
				}
				// Supplied and defaulted dates both pass through DateUtil.getDate before being
				// keyed and stored, so they are treated alike.
				effectdate = DateUtil.getDate(effectdate);
				expirydate = DateUtil.getDate(expirydate);
				Long material = null;
				Long materialSort = null;
				// Only types A and B are keyed; a row of any other type skips the duplicate check
				// and is added with neither material nor class.
				if ("A".equals(type)) {
					// 物料
					material = (Long) entity.get("material");
					// 组织+供应商+物料+日期范围 有效
					String bizUniqueID = getBizUniqueID(org, supplier, material, effectdate, expirydate);
					// Duplicate within this request: the row gets a failure map and is not added.
					// Example: two rows for org 1, supplier 2, material 3 with equal dates both
					// give key 1_2_3_effect_expiry, so only the first is kept, even when they sit
					// under different headers.
					if (bizUniqueIDs.containsKey(bizUniqueID)) {
						List<Map<String, Object>> tipFailMsg = getTipFailMsg(id, entryid);
						result.addAll(tipFailMsg);
						continue;
					}
					setBizUniqueID(org, supplier, material, effectdate, expirydate, id, bizUniqueIDs);
				} else if ("B".equals(type)) {
					// 物料分类
					materialSort = (Long) entity.get("materialsort");
					// 组织+供应商+物料分类+日期范围 有效
					String bizUniqueID = getBizUniqueID(org, supplier, materialSort, effectdate, expirydate);
					if (bizUniqueIDs.containsKey(bizUniqueID)) {
						List<Map<String, Object>> tipFailMsg = getTipFailMsg(id, entryid);
						result.addAll(tipFailMsg);
						continue;
					}
					setBizUniqueID(org, supplier, materialSort, effectdate, expirydate, id, bizUniqueIDs);
				}
				DynamicObject row = rows.addNew();
				row.set("id", entryPk);
				// 第一个参数为货源清单分录id，第二个为传进来的参数 id
				sourceListEntryIdAndParamEntryId.put(entryPk, entryid);
				row.set("seq", rowIndex);
				row.set("type", type);
				row.set("effectdate", effectdate);
				row.set("expirydate", expirydate);
				// Fixed values for every added row; srctype B is the value batchUpdateSourceList
				// requires before it changes an entry.
				row.set("srctype", "B");
				row.set("billcontrol", "A");
				// frozenstatus A is the value the freeze path turns into B.
				row.set("frozenstatus", "A");
				if ("A".equals(type)) {
					row.set("material", material);
					row.set("materialmasterid", material);
					// Packing batch and packing quantity default to 1, for material rows only.
					row.set("packagebatchqty", 1);
					row.set("packingqty", 1);
				} else if ("B".equals(type)) {
					row.set("materialsort", materialSort);
				}
				rowIndex++;
			}
			// 只保存有分录的单据
			if (!sourcelistbill.getDynamicObjectCollection("entryentity").isEmpty()) {
				bills.add(sourcelistbill);
			} else {
				// A header whose rows were all duplicates is dropped from both bills and
				// invokeparamter, keeping the two lists the same length and order for the
				// numbering loop.
				iterator.remove();
			}
		}
		// 根据编码规则批量获取编码
		List<String> numbers = CodeRuleServiceHelper.getNumbers("pm_sourcelist", bills);
		// The code rule service returned nothing, so no bill can be numbered and nothing is saved.
		if (numbers == null) {
			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager
					.loadKDString("编码规则不能为空。", "SourceServiceImpl_19", "scmc-pm-mservice", new Object[0])));
		}
		// The service can return null slots; every bill must get a real number, so one missing
		// number fails the whole batch before saving.
		List<String> filterNumbers = numbers.stream().filter(Objects::nonNull).collect(Collectors.toList());
		int filterSize = filterNumbers.size();
		if (filterSize < bills.size()) {
			log.info("获取到货源清单编码的数量是：{}", filterSize);
			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager
					.loadKDString("编码规则不能为空。", "SourceServiceImpl_19", "scmc-pm-mservice", new Object[0])));
		}
		// Save errors are titled with the bill number, so this map leads from an error back to the
		// caller's header id.
		Map<String, Long> numberAndSrcId = new HashMap<>(CONTAINER_SIZE);
		// 给单据设置编码
		for (int i = 0; i < invokeparamter.size(); i++) {
			// Index i walks invokeparamter, bills and numbers together; this relies on the
			// removals above and on numbers coming back in bills' order.
			Map<String, Object> billhead = invokeparamter.get(i);
			DynamicObject bill = bills.get(i);
			String number = numbers.get(i);
			bill.set("number", number);
			// The name is filled with the same generated number.
			bill.set("name", number);
			Long id = (Long) billhead.get("id");
			numberAndSrcId.put(number, id);
		}
		// 保存接口调用的数据
		OperationResult saveResult = OperationServiceHelper.executeOperate("saveterm", "pm_sourcelist",
				bills.toArray(new DynamicObject[0]), createOperateOption());
		// saveterm runs through the operation framework, whose validators can reject single bills;
		// the ids of saved bills come back in getSuccessPkIds.
		if (!saveResult.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
			List<Map<String, Object>> tipFailMsg = getTipFailMsg(allErrorOrValidateInfo, numberAndSrcId);
			// Duplicate failures gathered earlier are kept and save failures are appended to them.
			if (result.size() > 0) {
				result.addAll(tipFailMsg);
			} else {
				result = tipFailMsg;
			}
		}
		List<Object> successPkIds = saveResult.getSuccessPkIds();
		// Nothing was saved: the reply is still success-wrapped, carrying the per-row failures and
		// a message that the call had failures.
		if (successPkIds.isEmpty()) {
			return SerializationUtils.toJsonString(InvokeResult.success(result, ResManager
					.loadKDString("接口调用存在失败。", "SourceServiceImpl_6", "scmc-pm-mservice", new Object[0])));
		}
		// Adds one success row for each entry of each saved bill on top of any failure rows.
		result = addSourceListEntryId(result, saveResult, sourceListEntryIdAndParamEntryId);
		return SerializationUtils.toJsonString(InvokeResult.success(result,
				ResManager.loadKDString("接口调用成功。", "SourceServiceImpl_21", "scmc-pm-mservice", new Object[0])));
	}

	/**
	 * Queries the entries of the saved bills and maps each new entry id back to the caller's entry
	 * id through the map filled while building.
	 */
	private List<Map<String, Object>> addSourceListEntryId(List<Map<String, Object>> result,
			OperationResult saveResult, Map<Long, Long> sourceListEntryIdAndParamEntryId) {
		List<Object> successPkIds = saveResult.getSuccessPkIds();
		if (successPkIds == null || successPkIds.isEmpty()) {
			return result;
		}
		DynamicObjectCollection query = QueryServiceHelper.query(this.getClass().getName(), "pm_sourcelist",
				"entryentity.id", new QFilter[] { new QFilter("id", "in", successPkIds) }, null);
		for (DynamicObject row : query) {
			Long sourceListEntryId = row.getLong("entryentity.id");
			// Every row added to a bill was registered in the map as it was built, so each saved
			// entry finds its caller entry id.
			Long paramEntryId = sourceListEntryIdAndParamEntryId.get(sourceListEntryId);
			Map<String, Object> saveSuccessMap = new HashMap<>();
			// The caller's entry id fills both id and entryid in a success row.
			saveSuccessMap.put("id", paramEntryId);
			saveSuccessMap.put("entryid", paramEntryId);
			// The add path uses the key suceecss in every map it builds, while the entry-keyed
			// services use success.
			saveSuccessMap.put("suceecss", Boolean.TRUE);
			saveSuccessMap.put("sourcelistentryid", sourceListEntryId);
			saveSuccessMap.put("reason", "");
			result.add(saveSuccessMap);
		}
		return result;
	}

	/**
	 * Sums entry list sizes across headers; a header whose entryentity is not a List adds nothing.
	 */
	private int getParamEntrySize(List<Map<String, Object>> invokeparamter) {
		int size = 0;
		for (Map<String, Object> param : invokeparamter) {
			Object entryentity = param.get("entryentity");
			if (entryentity instanceof List) {
				size += ((List<?>) entryentity).size();
			}
		}
		return size;
	}

	/**
	 * Builds a one-element list describing an in-batch duplicate, carrying the caller's header id
	 * and entry id.
	 */
	private List<Map<String, Object>> getTipFailMsg(Long id, Long entryId) {
		List<Map<String, Object>> notExistDataList = new ArrayList<>(CONTAINER_SIZE);
		Map<String, Object> notExistMap = new HashMap<>();
		notExistMap.put("id", id);
		notExistMap.put("suceecss", Boolean.FALSE);
		notExistMap.put("entryid", entryId);
		notExistMap.put("reason", ResManager.loadKDString("本批次请求参数与该条数据重复。", "SourceServiceImpl_18",
				"scmc-pm-mservice", new Object[0]));
		notExistDataList.add(notExistMap);
		return notExistDataList;
	}

	/**
	 * Builds orgID_supplierID_bizID_effect_expiry with dates formatted as yyyy-MM-dd, so time of
	 * day does not affect the key.
	 */
	private String getBizUniqueID(Long orgID, Long supplierID, Long bizID, Date effectdate, Date expirydate) {
		// A formatter per call, for the same thread-sharing reason as convertStrToDate.
		SimpleDateFormat simpleFomate = new SimpleDateFormat("yyyy-MM-dd");
		String strEffectData = simpleFomate.format(effectdate);
		String strexpiryData = simpleFomate.format(expirydate);
		StringBuilder uniqueKey = new StringBuilder();
		uniqueKey.append(orgID).append('_');
		uniqueKey.append(supplierID).append('_');
		uniqueKey.append(bizID).append('_');
		uniqueKey.append(strEffectData).append('_');
		uniqueKey.append(strexpiryData);
		return uniqueKey.toString();
	}

	/**
	 * Builds the same key format as getBizUniqueID and stores it with the caller's header id; the
	 * two builders must stay in step or duplicates will not be found.
	 */
	private Map<String, Long> setBizUniqueID(Long orgID, Long supplierID, Long bizID, Date effectdate, Date expirydate,
			Long srcId, Map<String, Long> bizUnique) {
		SimpleDateFormat simpleFomate = new SimpleDateFormat("yyyy-MM-dd");
		String strEffectData = simpleFomate.format(effectdate);
		String strexpiryData = simpleFomate.format(expirydate);
		StringBuilder uniqueKey = new StringBuilder();
		uniqueKey.append(orgID).append('_');
		uniqueKey.append(supplierID).append('_');
		uniqueKey.append(bizID).append('_');
		uniqueKey.append(strEffectData).append('_');
		uniqueKey.append(strexpiryData);
		// Returns the map it was given; callers do not use the return value.
		bizUnique.put(uniqueKey.toString(), srcId);
		return bizUnique;
	}

	/**
	 * 取出结果中的失败消息
	 */
	private List<Map<String, Object>> getTipFailMsg(List<IOperateInfo> allErrorOrValidateInfo,
			Map<String, Long> numberAndSrcId) {
		// 失败信息
		List<Map<String, Object>> notExistDataList = new ArrayList<>(allErrorOrValidateInfo.size());
		// Each error info becomes one failure map; its title is looked up as a bill number, and a
		// title not in the map yields null ids.
		Map<String, Object> notExistMap = null;
		for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
			String message = iOperateInfo.getMessage();
			String number = iOperateInfo.getTitle();
			Long ID = numberAndSrcId.get(number);
			notExistMap = new HashMap<>();
			notExistMap.put("id", ID);
			// Only the header id is known at this point, so it fills entryid too.
			notExistMap.put("entryid", ID);
			notExistMap.put("suceecss", Boolean.FALSE);
			notExistMap.put("reason", message);
			notExistDataList.add(notExistMap);
		}
		return notExistDataList;
	}

	private OperateOption createOperateOption() {
		// Default operation options with nothing overridden.
		OperateOption option = OperateOption.create();
		return option;
	}

	/**
	 * 获取到批量处理的分录内容
	 */
	private List<Map<String, Object>> getBatchData(Map<String, Object> object) {
		// Cast to a list of maps, which checkParamater has checked for both calling paths.
		List<Map<String, Object>> entryentity = (List<Map<String, Object>>) object.get("entryentity");
		return entryentity;
	}

	/**
	 * 校验新增或更新货源清单的请求参数
	 */
	private InvokeResult checkParamater(List<Map<String, Object>> invokeparamter) {
		// Stops at the first problem and returns a single failure, so nothing in the batch is
		// accepted when one field is wrong.
		if (invokeparamter == null || invokeparamter.size() <= 0) {
			return InvokeResult.failure(ResManager
					.loadKDString("新增货源清单请求参数不能为空。", "SourceServiceImpl_8", "scmc-pm-mservice", new Object[0]));
		}
		for (Map<String, Object> billhead : invokeparamter) {
			Long id = (Long) billhead.get("id");
			Long org = (Long) billhead.get("org");
			Long supplier = (Long) billhead.get("supplier");
			Long modifier = (Long) billhead.get("modifier");
			Date modifytime = (Date) billhead.get("modifytime");
			// modifytime is not required at header level; it is only checked together with the
			// entry dates below.
			if (org == null || supplier == null || modifier == null || id == null) {
				return InvokeResult.failure(ResManager.loadKDString("新增货源清单的单头参数不符合规则。", "SourceServiceImpl_9",
						"scmc-pm-mservice", new Object[0]));
			}
			List<Map<String, Object>> entryentity = (List<Map<String, Object>>) billhead.get("entryentity");
			if (entryentity == null || entryentity.size() <= 0) {
				return InvokeResult.failure(ResManager
						.loadKDString("请填写货源清单分录参数。", "SourceServiceImpl_10", "scmc-pm-mservice", new Object[0]));
			}
			for (Map<String, Object> row : entryentity) {
				String type = (String) row.get("type");
				Long entryid = (Long) row.get("entryid");
				// 生效日期、失效日期非必填
				Date effectdate = (Date) row.get("effectdate");
				// A row needs modifytime or both dates: without modifytime and with only
				// effectdate it fails, while modifytime with neither date passes, and the add path
				// then defaults effectdate from modifytime and expirydate to the far-future value.
				Date expirydate = (Date) row.get("expirydate");
				// 更新时间为空且生效日期或失效日期为空时返回失败
				if (modifytime == null && (effectdate == null || expirydate == null)) {
					return InvokeResult.failure(ResManager.loadKDString("新增货源清单分录参数:更新时间、生效日期和失效日期不能同时为空。",
							"SourceServiceImpl_22", "scmc-pm-mservice", new Object[0]));
				}
				if (type == null || "".equals(type)) {
					return InvokeResult
							.failure(ResManager.loadKDString("货源清单“分类”不能为空。", "SourceServiceImpl_11", "scmc-pm-mservice", new Object[0]));
				}
				if (entryid == null) {
					return InvokeResult.failure(
							ResManager.loadKDString("货源清单“源单分录ID”不能为空。", "SourceServiceImpl_12", "scmc-pm-mservice", new Object[0]));
				}
				// Types other than A and B pass with no further field check.
				if ("A".equals(type)) {
					Long material = (Long) row.get("material");
					if (material == null) {
						return InvokeResult.failure(
								ResManager.loadKDString("货源清单“物料”不能为空。", "SourceServiceImpl_13", "scmc-pm-mservice", new Object[0]));
					}
				}
				if ("B".equals(type)) {
					Long materialsort = (Long) row.get("materialsort");
					if (materialsort == null) {
						return InvokeResult.failure(ResManager
								.loadKDString("货源清单“物料分类”不能为空。", "SourceServiceImpl_14", "scmc-pm-mservice", new Object[0]));
					}
				}
			}
		}
		return InvokeResult.success();
	}

	/**
	 * Closes existing interface-created entries early: an entry matching a request row by org,
	 * supplier, type and material or class, whose window contains the row's modifytime, gets
	 * modifytime as its new expiry.
	 */
	@Override
	public String batchUpdateSourceList(List<Map<String, Object>> invokeparamter) {
		log.info("批量更新货源清单的请求参数如下：{}", invokeparamter);
		try {
			// 请求参数校验
			InvokeResult checkParamater = checkParamater(invokeparamter);
			// Runs the same header and entry checks as the add path.
			if (!checkParamater.isSuccess()) {
				return SerializationUtils.toJsonString(checkParamater);
			}
		} catch (Exception e) {
			log.info("参数不符合接口类型，异常信息如下：" + e.getLocalizedMessage());
			return SerializationUtils.toJsonString(InvokeResult.failure(String.format(
					ResManager.loadKDString("异常信息如下：%1$s。", "SourceServiceImpl_20", "scmc-pm-mservice", new Object[0]),
					e.getMessage())));
		}
		// 查询条件
		int size = invokeparamter.size();
		List<Long> orgs = new ArrayList<>(size);
		List<Long> suppliers = new ArrayList<>(size);
		List<Long> materials = new ArrayList<>(size);
		List<Long> materialsorts = new ArrayList<>(size);
		// 声明若干个list，方便取数；
		for (Map<String, Object> billhead : invokeparamter) {
			// Collects org, supplier, material and class values from all headers to build one
			// combined query.
			Long org = (Long) billhead.get("org");
			orgs.add(org);
			Long supplier = (Long) billhead.get("supplier");
			suppliers.add(supplier);
			List<Map<String, Object>> entryentity = getBatchData(billhead);
			for (Map<String, Object> entity : entryentity) {
				String type = (String) entity.get("type");
				if ("A".equals(type)) {
					Long material = (Long) entity.get("material");
					materials.add(material);
				}
				if ("B".equals(type)) {
					Long materialsort = (Long) entity.get("materialsort");
					materialsorts.add(materialsort);
				}
			}
		}
		// 组装查询条件
		QFilter qFilter = new QFilter("org", "in", orgs);
		// IN over all orgs and all suppliers can also return a list for a cross pair (one header's
		// org with another's supplier); the exact pair check in the loop below filters those out.
		qFilter.and(new QFilter("supplier", "in", suppliers));
		// When both kinds occur, material and class conditions are ORed as one group, so a list
		// qualifies through either.
		if (materials.size() > 0 && materialsorts.size() > 0) {
			// entryentity.material is compared with purchase-info ids from queryPurMaterial, not
			// with the master ids the caller sent.
			qFilter.and(new QFilter("entryentity.material", "in", queryPurMaterial(materials))
					.or(new QFilter("entryentity.materialsort", "in", materialsorts)));
		} else {
			if (materials.size() > 0) {
				qFilter.and(new QFilter("entryentity.material", "in", queryPurMaterial(materials)));
			}
			if (materialsorts.size() > 0) {
				qFilter.and(new QFilter("entryentity.materialsort", "in", materialsorts));
			}
		}
		// Only entries created through this interface (srctype B, as batchAddSourceList sets) are
		// candidates; frozen status is not filtered here.
		qFilter.and(new QFilter("entryentity.srctype", "=", "B"));
		qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
		// 查询需要的单据字段
		List<String> selectProperties = new ArrayList<>();
		Collections.addAll(selectProperties, "id", "entryentity.id", "org", "supplier", "modifier", "modifytime",
				"number", "entryentity.type", "entryentity.materialsort", "entryentity.material",
				"entryentity.effectdate", "entryentity.expirydate", "entryentity.srctype");
		String selectFields = selectProperties.stream().collect(Collectors.joining(","));
		// load returns entity objects that can be changed and saved back, unlike the flat rows
		// QueryServiceHelper returns.
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("pm_sourcelist", selectFields,
				qFilter.toArray());
		if (sourceBills.length <= 0) {
			log.info("根据参数未查询出货源清单的数据。");
			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager
					.loadKDString("根据参数未查询出货源清单的数据。", "SourceServiceImpl_15", "scmc-pm-mservice", new Object[0])));
		}
		// 存放货源清单
		List<DynamicObject> sourceList = new ArrayList<>(sourceBills.length);
		// "id", "entryid",
		Map<String, Long> existMap = null;
		// 已存在的数据
		List<Map<String, Long>> existDataList = new ArrayList<>();
		// 遍历已查询到的货源清单单据
		for (DynamicObject sourcebill : sourceBills) {
			Long org = sourcebill.getDynamicObject("org").getLong("id");
			Long supplier = sourcebill.getDynamicObject("supplier").getLong("id");
			Long modifier = null;
			Date modifytime = null;
			// Set when any entry of this bill is changed; only such bills are saved.
			boolean flag = false;
			// 对请求参数进行遍历，判断组织和供应商是否匹配
			for (Map<String, Object> billhead : invokeparamter) {
				// modifier and modifytime are overwritten for every header visited, but are only
				// used inside a match, where they belong to the header that matched.
				Long xorg = (Long) billhead.get("org");
				Long xsupplier = (Long) billhead.get("supplier");
				modifier = (Long) billhead.get("modifier");
				modifytime = (Date) billhead.get("modifytime");
				Long srcID = (Long) billhead.get("id");
				// 主体已经匹配成功，判断是否满足更新条件；
				if (org.equals(xorg) && supplier.equals(xsupplier)) {
					// 判断分录内容是否符合判断条件
					DynamicObjectCollection entryentity = sourcebill.getDynamicObjectCollection("entryentity");
					// Every bill entry is compared with every request row of the matching header.
					for (DynamicObject entity : entryentity) {
						// 清单类型
						String type = entity.getString("type");
						Date effectdate = entity.getDate("effectdate");
						Date expirydate = entity.getDate("expirydate");
						// 分录来源
						String srctype = entity.getString("srctype");
						// 请求参数的分录
						List<Map<String, Object>> rows = getBatchData(billhead);
						for (Map<String, Object> row : rows) {
							String xtype = (String) row.get("type");
							Long srcEntryID = (Long) row.get("entryid");
							// A fresh map per request row, so each applied row is recorded on its
							// own.
							existMap = new HashMap<>();
							// 根据清单类型更新逻辑
							if (type.equals(xtype) && "A".equals(type) && "B".equals(srctype)) {
								// 获取筛选条件信息
								Long material = (Long) entity.getDynamicObject("material.masterid").getPkValue();
								// The bill side is compared by the material's master id, the same
								// kind of id the request sends.
								Long xmaterial = (Long) row.get("material");
								// 判断是否能完全对应，
								if (material.equals(xmaterial) && modifytime != null && !modifytime.before(effectdate)
										&& !modifytime.after(expirydate)) {
									// 变更失效日期
									entity.set("expirydate", modifytime);
									// 保存已更新的分录行ID
									existMap.put("id", srcID);
									existMap.put("entryid", srcEntryID);
									existDataList.add(existMap);
									// 存在需要更新的数据
									flag = true;
									// If several rows in one bill match, the modifier and time of
									// the last match stay on the bill.
									sourcebill.set("modifier", modifier);
									sourcebill.set("modifytime", modifytime);
								}
							}
							if (type.equals(xtype) && "B".equals(type) && "B".equals(srctype)) {
								Long materialsort = (Long) entity.getDynamicObject("materialsort").getPkValue();
								Long xmaterialsort = (Long) row.get("materialsort");
								// Example: an entry valid from day 1 to day 30 with modifytime on
								// day 10 gets expiry day 10; modifytime on day 31 leaves it
								// unchanged and that request row is later reported as not updated.
								if (materialsort.equals(xmaterialsort) && modifytime != null && !modifytime.before(effectdate)
										&& !modifytime.after(expirydate)) {
									// 变更失效日期
									entity.set("expirydate", modifytime);
									// 保存已更新的分录行ID
									existMap.put("id", srcID);
									existMap.put("entryid", srcEntryID);
									existDataList.add(existMap);
									flag = true;
									sourcebill.set("modifier", modifier);
									sourcebill.set("modifytime", modifytime);
								}
							}
						}
					}
				}
			}
			if (flag) {
				sourceList.add(sourcebill);
			}
		}
		// 已经存在的分录ID
		List<Long> existentryidList = new ArrayList<>();
		// 对传入的参数再次遍历，取出已经更新过的行内容
		for (Map<String, Object> billhead : invokeparamter) {
			// Collects applied request entry ids, matching each record against its own header id
			// so equal entry ids under other headers are not counted.
			Long id = (Long) billhead.get("id");
			for (Map<String, Long> map : existDataList) {
				Long srcId = map.get("id");
				Long srcEntryId = map.get("entryid");
				if (id.equals(srcId)) {
					List<Map<String, Object>> entryentity = (List<Map<String, Object>>) billhead.get("entryentity");
					for (Map<String, Object> row : entryentity) {
						Long entryid = (Long) row.get("entryid");
						if (srcEntryId.equals(entryid)) {
							existentryidList.add(entryid);
						}
					}
				}
			}
		}
		// 不存在的执行表
		List<Long> allentryidList = new ArrayList<>();
		// All request entry ids in request order; removeAll then strips every occurrence of an
		// applied id, leaving only rows that changed nothing.
		invokeparamter.forEach(entry -> {
			getBatchData(entry).forEach(row -> allentryidList.add((Long) row.get("entryid")));
		});
		// 删除已经更新的数据
		allentryidList.removeAll(existentryidList);
		// Changes are saved with SaveServiceHelper.update directly, outside the operation
		// framework, before the reply is chosen.
		if (sourceList.size() > 0) {
			SaveServiceHelper.update(sourceList.toArray(new DynamicObject[0]));
			if (allentryidList.size() <= 0) {
				log.info("货源清单执行更新接口成功。");
				return SerializationUtils.toJsonString(InvokeResult.success());
			} else {
				log.info("接口调用存在失败。");
				// Partial update: the saved changes remain, but the reply is a failure listing
				// each request entry id that changed nothing.
				return SerializationUtils.toJsonString(InvokeResult.failure(getfailMsg(allentryidList),
						ResManager.loadKDString("接口调用存在失败。", "SourceServiceImpl_6", "scmc-pm-mservice", new Object[0])));
			}
		} else {
			// Lists were found, but no request row matched an entry's type, key and window.
			log.info("能够查询出数据，但是未更新任何货源清单数据。");
			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString(
					"查询到数据，但未更新货源清单数据。", "SourceServiceImpl_16", "scmc-pm-mservice", new Object[0])));
		}
	}

	/**
	 * 查询对应的物料采购信息单据
	 * 
	 * @param materials 物料主数据
	 */
	private List<Long> queryPurMaterial(List<Long> materials) {
		// Loads purchase-info records whose masterid is one of the given materials and returns
		// their primary keys; a material can map to several ids or to none.
		QFilter qFilter = new QFilter("masterid.id", "in", materials);
		DynamicObject[] materialPurchaseInfos = BusinessDataServiceHelper.load("bd_materialpurchaseinfo",
				"id,masterid", qFilter.toArray());
		List<Long> materialPurchaseInfoList = new ArrayList<>(CONTAINER_SIZE);
		for (DynamicObject materialPurchaseInfo : materialPurchaseInfos) {
			materialPurchaseInfoList.add((Long) materialPurchaseInfo.getPkValue());
		}
		log.info("根据物料主数据定位到的物料采购信息如下：{}", materialPurchaseInfoList);
		return materialPurchaseInfoList;
	}

	/**
	 * 构建未更新成功的数据
	 */
	private List<Map<String, Object>> getfailMsg(List<Long> allentryidList) {
		// The caller's entry id fills both id and entryid because only entry ids are known here;
		// these maps carry no status key.
		List<Map<String, Object>> notExistDataList = new ArrayList<>(CONTAINER_SIZE);
		allentryidList.forEach(entryid -> {
			Map<String, Object> notExistMap = new HashMap<>();
			notExistMap.put("id", entryid);
			notExistMap.put("entryid", entryid);
			notExistMap.put("reason", ResManager
					.loadKDString("未找到需要更新的货源清单，请检查调整参数。", "SourceServiceImpl_17", "scmc-pm-mservice", new Object[0]));
			notExistDataList.add(notExistMap);
		});
		return notExistDataList;
	}

	/**
	 * Freezes the given source-list entries, keyed by entry id, and returns one status map per
	 * input entry: validation failures, entries with no enabled audited list, then the save
	 * outcome.
	 */
	@Override
	public List<Map<String, Object>> expirationSourceList(Map<Long, Map<String, Object>> param) {
		List<Map<String, Object>> result = new ArrayList<>(8);
		if (param == null || param.isEmpty()) {
			return result;
		}
		// 检查数据的正确性是否满足更新条件
		result.addAll(checkInPutParamForUpdate(param, false));
		// checkInPutParamForUpdate removed invalid entries from param itself, changing the
		// caller's map, so an all-invalid request stops here.
		if (param.isEmpty()) {
			return result;
		}
		// <货源清单分录,id>
		Map<Long, Long> sourceListEntryIdAndSrcBaseDataIdMap = getIdMapping(param);
		// <货源清单分录ID,货源清单ID>
		Map<Long, Long> entryIdAndIdMap = querySourceListEntryIdAndId(param);
		// 返回不存在的货源清单分录ID
		result.addAll(notExistEntryId(param, entryIdAndIdMap, sourceListEntryIdAndSrcBaseDataIdMap));
		// Every remaining entry belonged to no enabled audited list.
		if (param.isEmpty()) {
			return result;
		}
		// Bills are loaded by the bill ids found for the remaining entries; the returned map is
		// keyed by bill id.
		Map<Object, DynamicObject> sourceListDym = BusinessDataServiceHelper.loadFromCache("pm_sourcelist",
				"entryentity.id,status,enable,number,name,org.id,supplier,id,entryentity.seq,entryentity.purchaseunit,entryentity.type,entryentity.material,entryentity.materialmasterid,entryentity.materialsort,entryentity.effectdate,entryentity.expirydate,entryentity.frozenstatus,modifier,modifytime",
				new QFilter[] { new QFilter("id", "in", entryIdAndIdMap.values()) });
		if (sourceListDym == null || sourceListDym.isEmpty()) {
			return result;
		}
		// false selects the freeze path rather than re-dating.
		OperationResult update = modifyTermOfValidityAndUpdate(sourceListDym, param, false);
		result.addAll(addResultByOpR(update, entryIdAndIdMap, sourceListEntryIdAndSrcBaseDataIdMap));
		return result;
	}

	/**
	 * 获取 id的映射
	 */
	private Map<Long, Long> getIdMapping(Map<Long, Map<String, Object>> param) {
		// Maps each entry id to the caller's own id taken from its value; values were checked
		// non-empty before this runs.
		Map<Long, Long> idMapping = new HashMap<>(8);
		for (Map.Entry<Long, Map<String, Object>> map : param.entrySet()) {
			Long sourceListEntryId = map.getKey();
			Map<String, Object> value = map.getValue();
			Object id = value.get("id");
			idMapping.put(sourceListEntryId, (Long)id);
		}
		return idMapping;
	}

	/**
	 * 修改有效性并更新
	 * 
	 * @param sourceListDyms <货源清单ID,货源清单实体>
	 * @param param <货源状态分录ID,货源状态>
	 * @param termOfValidity 是否 是重新同步货源数据
	 */
	private OperationResult modifyTermOfValidityAndUpdate(Map<Object, DynamicObject> sourceListDyms,
			Map<Long, Map<String, Object>> param, boolean termOfValidity) {
		// A live view of param's keys; entries not in it stay untouched even when they share a
		// bill with requested ones.
		Set<Long> entryIds = param.keySet();
		// Sized as size/0.75+1, e.g. 3 loaded bills give an initial capacity of 5.
		List<DynamicObject> sourceListDymList = new ArrayList<>((int) (sourceListDyms.size() / 0.75 + 1));
		for (Entry<Object, DynamicObject> baseData : sourceListDyms.entrySet()) {
			DynamicObject sourceList = baseData.getValue();
			if (sourceList == null) {
				continue;
			}
			DynamicObjectCollection entrys = sourceList.getDynamicObjectCollection("entryentity");
			boolean changed = false;
			for (DynamicObject entry : entrys) {
				// 获取分录id
				Long pkValue = (Long)entry.getPkValue();
				// Only entries the caller asked for are changed.
				if (entryIds.contains(pkValue)) {
					Map<String, Object> map = param.get(pkValue);
					Date moditydate = (Date) map.get("modifytime");
					Long moditier = (Long) map.get("modifier");
					// Entries without modifytime were already removed by checkInPutParamForUpdate,
					// so this skip only matters for other callers.
					if (moditydate == null) {
						continue;
					}
					
					// Freeze path: only an entry of a list with status C and enable 1 that is
					// still A becomes B; any other requested entry keeps its status but still
					// counts as changed.
					if (!termOfValidity) {
						if ("C".equals(sourceList.getString("status"))
								&& "1".equals(sourceList.getString("enable"))
								&& "A".equals(entry.getString("frozenstatus"))) {
							entry.set("frozenstatus", "B");
						}
					} else {
						// Re-date path: both dates are replaced by the request's, which
						// checkInPutParamForUpdate ensured are present, and a frozen B entry goes
						// back to A.
						Date effectdate = (Date) map.get("effectdate");
						Date expirydate = (Date) map.get("expirydate");
						entry.set("effectdate", effectdate);
						entry.set("expirydate", expirydate);
						if ("B".equals(entry.getString("frozenstatus"))) {
							entry.set("frozenstatus", "A");
						} 
					}
					// Set for each requested entry found, whether or not a value changed, so the
					// bill's modifier and time are refreshed and the bill is saved.
					changed = true;
					// With several requested entries in one bill, the last one visited sets the
					// modifier and time.
					sourceList.set("modifier", moditier);
					sourceList.set("modifytime", moditydate);
				}
			}
			if (changed) {
				sourceListDymList.add(sourceList);
			}
		}
		// Saves only the changed bills through saveterm, so operation validators can reject single
		// bills.
		OperationResult saveResult = OperationServiceHelper.executeOperate("saveterm", "pm_sourcelist",
				sourceListDymList.toArray(new DynamicObject[0]), createOperateOption());
		return saveResult;
	}

	/**
	 * 更新货源清单有效期
	 */
	@Override
	public List<Map<String, Object>> updateSourceListTermOfValidity(Map<Long, Map<String, Object>> param) {
		List<Map<String, Object>> result = new ArrayList<>(8);
		if (param == null || param.isEmpty()) {
			return result;
		}
		// 检查数据的正确性是否满足更新条件
		result.addAll(checkInPutParamForUpdate(param, true));
		// Same pipeline as expirationSourceList, except that checkInPutParamForUpdate with true
		// also requires both dates.
		if (param.isEmpty()) {
			return result;
		}
		// <货源清单分录,id>
		Map<Long, Long> sourceListEntryIdAndSrcBaseDataIdMap = getIdMapping(param);
		// <货源清单分录ID,货源清单ID>
		Map<Long, Long> entryIdAndIdMap = querySourceListEntryIdAndId(param);
		// 返回不存在的货源清单分录ID
		result.addAll(notExistEntryId(param, entryIdAndIdMap, sourceListEntryIdAndSrcBaseDataIdMap));
		if (param.isEmpty()) {
			return result;
		}
		// Same select list as the freeze path, so both modes work on the same loaded fields.
		Map<Object, DynamicObject> sourceListDym = BusinessDataServiceHelper.loadFromCache("pm_sourcelist",
				"entryentity.id,status,enable,number,name,org.id,supplier,id,entryentity.purchaseunit,entryentity.seq,entryentity.type,entryentity.material,entryentity.materialmasterid,entryentity.materialsort,entryentity.effectdate,entryentity.expirydate,entryentity.frozenstatus,modifier,modifytime",
				new QFilter[] { new QFilter("id", "in", entryIdAndIdMap.values()) });
		if (sourceListDym == null || sourceListDym.isEmpty()) {
			return result;
		}
		// true selects re-dating and unfreezing.
		OperationResult update = modifyTermOfValidityAndUpdate(sourceListDym, param, true);
		result.addAll(addResultByOpR(update, entryIdAndIdMap, sourceListEntryIdAndSrcBaseDataIdMap));
		return result;
	}

	/**
	 * Turns the save outcome into maps keyed by entry id, filling id from the caller's id mapping.
	 */
	private List<Map<String, Object>> addResultByOpR(OperationResult update, Map<Long, Long> entryIdAndIdMap,
			Map<Long, Long> sourceListEntryIdAndSrcBaseDataIdMap) {
		// 转换成结果
		List<Map<String, Object>> resultByOpr = new ArrayList<>(8);
		// Full success: every entry found by querySourceListEntryIdAndId is reported successful.
		if (update.isSuccess()) {
			for (Long entryId : entryIdAndIdMap.keySet()) {
				Map<String, Object> map = new HashMap<>(5);
				map.put("reason", "");
				map.put("success", Boolean.TRUE);
				map.put("sourcelistentryid", entryId);
				map.put("id", sourceListEntryIdAndSrcBaseDataIdMap.get(entryId));
				resultByOpr.add(map);
			}
		} else {
			// Groups entries by bill id so each bill-level error or success fans out to every
			// requested entry of that bill, e.g. entries 11 and 12 in bill 7 both get bill 7's
			// outcome.
			Map<Long, List<Entry<Long, Long>>> entryIdgroupById = entryIdAndIdMap.entrySet().stream()
					.collect(Collectors.groupingBy(c -> c.getValue()));
			List<Object> successPkIds = update.getSuccessPkIds();
			List<IOperateInfo> allErrorOrValidateInfo = update.getAllErrorOrValidateInfo();
			// Each error info adds one failure row for each entry of its bill, so a bill with two
			// messages reports each of its entries twice.
			for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
				Object pkValue =iOperateInfo.getPkValue();
				String message = iOperateInfo.getMessage();
				List<Entry<Long, Long>> entries = entryIdgroupById.get((Long)pkValue);
				if (entries != null && !entries.isEmpty()) {
					for (Entry<Long, Long> entry : entries) {
						Long entryId = entry.getKey();
						Map<String, Object> map = new HashMap<>();
						map.put("sourcelistentryid", entryId);
						map.put("success", Boolean.FALSE);
						map.put("reason", message);
						map.put("id", sourceListEntryIdAndSrcBaseDataIdMap.get(entryId));
						resultByOpr.add(map);
					}
				}
			}
			// Bills that saved despite other failures report their entries as successful.
			for (Object successId : successPkIds) {
				List<Entry<Long, Long>> entries = entryIdgroupById.get(successId);
				for (Entry<Long, Long> entry : entries) {
					Long entryId = entry.getKey();
					Map<String, Object> map = new HashMap<>(5);
					map.put("reason", "");
					map.put("success", Boolean.TRUE);
					map.put("sourcelistentryid", entryId);
					map.put("id", sourceListEntryIdAndSrcBaseDataIdMap.get(entryId));
					resultByOpr.add(map);
				}
			}
		}
		return resultByOpr;
	}

	/**
	 * 剔除不存在的货源清单分录
	 * 
	 * @param param                                <货源清单分录,货源清单状态>
	 * @param entryIdAndIdMap                      <货源清单分录,货源清单ID>
	 * @param sourceListEntryIdAndSrcBaseDataIdMap <货源清单分录,货源唯一id>
	 */
	private List<Map<String, Object>> notExistEntryId(Map<Long, Map<String, Object>> param,
			Map<Long, Long> entryIdAndIdMap, Map<Long, Long> sourceListEntryIdAndSrcBaseDataIdMap) {
		List<Map<String, Object>> notExistResult = new ArrayList<>(8);
		// Entries in param that the query did not find as enabled and audited.
		Set<Long> notExistEntryIds = getNotExistEntryIds(param, entryIdAndIdMap);
		if (!notExistEntryIds.isEmpty()) {
			for (Long notExistEntryid : notExistEntryIds) {
				Map<String, Object> map = new HashMap<>(5);
				map.put("reason", ResManager.loadKDString("未找到已审核可用的货源清单。", "SourceServiceImpl_23",
						"scmc-pm-mservice", new Object[0]));
				map.put("success", Boolean.FALSE);
				map.put("sourcelistentryid", notExistEntryid);
				map.put("id", sourceListEntryIdAndSrcBaseDataIdMap.get(notExistEntryid));
				notExistResult.add(map);
				// Removing from param keeps these entries out of the load and save steps; the loop
				// walks a separate set, not param's keys.
				param.remove(notExistEntryid);
			}
		}
		return notExistResult;
	}

	/**
	 * 查询货源清单分录id和货源清单ID的映射
	 */
	private Map<Long, Long> querySourceListEntryIdAndId(Map<Long, Map<String, Object>> param) {
		// Only enabled, audited lists are found; frozen entries are still found, so freezing one
		// again is reported as success.
		QFilter entryIdFilter = new QFilter("entryentity.id", "in", param.keySet());
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter auditFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		DynamicObjectCollection queryId = QueryServiceHelper.query("pm_sourcelist", "id,entryentity.id", new QFilter[] {
				entryIdFilter, enableFilter, auditFilter });
		Map<Long, Long> entryIdAndIdMap = new HashMap<>(10);
		// Each entry id belongs to one bill, so each key is written from its own row.
		queryId.forEach((row) -> {
			Long put = entryIdAndIdMap.put((Long) row.get("entryentity.id"), (Long) row.get("id"));
		});
		return entryIdAndIdMap;
	}

	/**
	 * 获取不存在的货源清单分录
	 */
	private Set<Long> getNotExistEntryIds(Map<Long, Map<String, Object>> param, Map<Long, Long> entryIdAndIdMap) {
		Set<Long> notExistEntryIds = new HashSet<>(8);
		// When no rows were found at all, every remaining entry id counts as missing.
		if (!entryIdAndIdMap.isEmpty()) {
			for (Long entryId : param.keySet()) {
				if (!entryIdAndIdMap.containsKey(entryId)) {
					notExistEntryIds.add(entryId);
				}
			}
		} else {
			// 返回副本，调用方会在遍历时从param中移除
			return new HashSet<>(param.keySet());
		}
		return notExistEntryIds;
	}

	/**
	 * 检查参数的正确性
	 * 
	 * @param params          参数
	 * @param termOfValidity  是否为更新有效期的调用
	 */
	private List<Map<String, Object>> checkInPutParamForUpdate(Map<Long, Map<String, Object>> params,
			boolean termOfValidity) {
		// Each invalid entry gets one failure map and is removed through the iterator, the only
		// way to remove while walking entrySet; later stages see only the entries that passed.
		List<Map<String, Object>> errorMsg = new ArrayList<>(8);
		for (Iterator<Entry<Long, Map<String, Object>>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
			Entry<Long, Map<String, Object>> param = iterator.next();
			Object sourcelistentryid = param.getKey();
			Map<String, Object> value = param.getValue();
			// A key of 0 is treated the same as a missing key.
			if (sourcelistentryid == null || Long.valueOf("0").equals(sourcelistentryid)) {
				Map<String, Object> map = new HashMap<>(3);
				map.put("reason",
						ResManager.loadKDString("同步货源参数错误，货源清单行ID为空。", "SourceServiceImpl_24", "scmc-pm-mservice", new Object[0]));
				map.put("success", Boolean.FALSE);
				map.put("id", value.get("id"));
				map.put("sourcelistentryid", sourcelistentryid);
				errorMsg.add(map);
				iterator.remove();
				continue;
			}
			// No id is echoed here because the value holding it is absent.
			if (value == null || value.isEmpty()) {
				Map<String, Object> map = new HashMap<>(3);
				map.put("reason",
						ResManager.loadKDString("同步货源参数错误。", "SourceServiceImpl_25", "scmc-pm-mservice", new Object[0]));
				map.put("success", Boolean.FALSE);
				map.put("sourcelistentryid", sourcelistentryid);
				errorMsg.add(map);
				iterator.remove();
				continue;
			}
			Long modifier = (Long) value.get("modifier");
			Date modifytime = (Date) value.get("modifytime");
			// Both pipelines need the modifier and time to stamp the bill.
			if (modifier == null || modifytime == null) {
				Map<String, Object> map = new HashMap<>(3);
				map.put("reason",
						ResManager.loadKDString("同步货源参数错误，修改人、修改时间不能为空。", "SourceServiceImpl_26", "scmc-pm-mservice", new Object[0]));
				map.put("success", Boolean.FALSE);
				map.put("id", value.get("id"));
				map.put("sourcelistentryid", sourcelistentryid);
				errorMsg.add(map);
				iterator.remove();
				continue;
			}
			// Only the re-dating call requires dates; the freeze path ignores them.
			if (termOfValidity) {
				// 生效日期或失效日期为空时记录错误并剔除
				if (value.get("effectdate") == null || value.get("expirydate") == null) {
					Map<String, Object> map = new HashMap<>(3);
					map.put("reason",
							ResManager.loadKDString("同步货源参数错误，生效日期、失效日期不能为空。", "SourceServiceImpl_27",
									"scmc-pm-mservice", new Object[0]));
					map.put("success", Boolean.FALSE);
					map.put("id", value.get("id"));
					map.put("sourcelistentryid", sourcelistentryid);
					errorMsg.add(map);
					// No continue is needed, since this is the last check for the entry.
					iterator.remove();
				}
			}
		}
		return errorMsg;
	}

}
