/*
 * Reads and updates purchase application bills ("pm_purapplybill") for other services, answering
 * with plain maps rather than entities. The quantity lookup validates the entry ids, queries
 * read-only rows and wraps them in the shared success/failure map built by buildResult. The
 * operator update runs a fixed chain: checkInPutParamForUpdate (using getOperators), a lookup of
 * entries in audited bills, notExistEntryIDs, loading the bills, modifyBillEntry and
 * addResultByOpR. The first two checks remove failing entries from the caller's params map, and
 * each later step depends on those removals. The change-status lookup reads bill headers in
 * batches, and the material and default-value calls hand off to PurApplyBillHelper.
 */
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.PartitionUtils;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.mservice.api.PurApplyService;

/**
 * <p>采购申请单微服务实现类</p>
 */
public class PurApplyServiceImpl implements PurApplyService {
	
	private static final Log log = LogFactory.getLog(PurApplyServiceImpl.class);
	
	/**
	 * 查询采购申请单行数据条数限制1000
	 */
	private static final int MAX_QUERY_NUM = 1000;
	/**
	 * 拆分id num
	 */
	private static final int BATCH_COUNT = 500000;

	/**
	 * All three failure paths (no ids, too many distinct ids, nothing found) return an empty data
	 * list with success false, so callers must read "success" rather than judge by the size of
	 * data.
	 */
	@Override
	public Map<String, Object> getQtyAndJoinQtyByEntryId(List<Long> entryIds) {
		if (entryIds == null || entryIds.isEmpty()) {
			log.info("执行采购申请单微服务：getQtyAndJoinQtyByEntryId 参数为空");
			return failure(ResManager.loadKDString("查询申请单分录ID为空。", "PurApplyServiceImpl_0", "scmc-pm-mservice", new Object[] {}));
		}
		// Duplicates are dropped before the limit check, so 1200 ids that contain 300 repeats
		// shrink to 900 and pass the 1000 cap.
		entryIds = entryIds.stream().distinct().collect(Collectors.toList());
		if (entryIds.size() > MAX_QUERY_NUM) {
			log.info("执行采购申请单微服务：getQtyAndJoinQtyByEntryId 超过查询上限："+MAX_QUERY_NUM);
			return failure(ResManager.loadKDString("超过最大查询数量。", "PurApplyServiceImpl_1", "scmc-pm-mservice", new Object[] {}));
		}
		log.info("执行采购申请单微服务：getQtyAndJoinQtyByEntryId 参数："+entryIds);
		// 查询采购申请分录信息返回
		DynamicObjectCollection queryResult = queryByEntryIds(entryIds);
		if (queryResult == null || queryResult.isEmpty()) {
			log.info("执行采购申请单微服务：getQtyAndJoinQtyByEntryId 数据不存在");
			return failure(ResManager.loadKDString("未查到对应的采购申请单行。", "PurApplyServiceImpl_2", "scmc-pm-mservice", new Object[] {}));
		}
		// Each non-null row becomes one map of entryid, qty and joinqty. Ids that matched nothing
		// produce no map and no error, so the list can be shorter than the input while success is
		// still true.
		List<Map<String, Object>> returnList = new ArrayList<>(queryResult.size());
		Map<String, Object> map;
		for (DynamicObject row : queryResult) {
			if (row == null) {
				continue;
			}
			map = new HashMap<>(8);
			// 申请单分录id
			map.put("entryid", row.getLong("billentry.id"));
			// 申请数量
			map.put("qty", row.getBigDecimal("billentry.qty"));
			// 关联数量
			map.put("joinqty", row.getBigDecimal("billentry.joinqty"));
			returnList.add(map);
		}
		log.info("执行采购申请单微服务：getQtyAndJoinQtyByEntryId 返回数据："+returnList);
		return success(returnList);
	}

	/**
	 * 根据采购申请分录id查询数据
	 * 
	 * @param entryIds
	 *            采购申请分录id
	 * @return DynamicObjectCollection 采购申请单分录查询数据
	 */
	private DynamicObjectCollection queryByEntryIds(List<Long> entryIds) {
		// 查询字段
		String selectProperties = "id,billentry.id,billentry.qty,billentry.joinqty";
		// 过滤条件
		QFilter qFilter = new QFilter("billentry.id", "in", entryIds);
		// A read-only query that selects only the header id and the three entry fields, with the
		// distinct entry ids as an "in" filter.
		return QueryServiceHelper.query("pm_purapplybill", selectProperties, qFilter.toArray());
	}
	
	/**
	 * Every response of the quantity lookup has this three-key shape: success gives an empty
	 * message, and failure gives an empty list as data.
	 */
	private Map<String, Object> buildResult(Boolean success, String message, List<Map<String, Object>> data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
	
	private Map<String, Object> success(List<Map<String, Object>> data) {
		return this.buildResult(Boolean.TRUE, "", data);
	}

	private Map<String, Object> failure(String message) {
		return this.buildResult(Boolean.FALSE, message, Collections.emptyList());
	}

	/**
	 * Pure delegation: defaults are filled in by PurApplyBillHelper, and the list it returns is
	 * passed back unchanged.
	 */
	@Override
	public List<DynamicObject> batchSetPRDefValue(List<DynamicObject> bills) {
		
		List<DynamicObject> batchSetPRDefValue = PurApplyBillHelper.batchSetPurApplyDefValue(bills);
		
		return batchSetPRDefValue;
	}

	@Override
	@Deprecated
	public Map<String, Map<String, Object>> getMaterialFitOperator(Long orgPkValue, Set<String> materialIDSet) {
		
		return PurApplyBillHelper.getMaterialFitOperator(orgPkValue, materialIDSet);
	}
	
	/**
	 * Differs from the deprecated call only in taking and keying by Long material ids instead of
	 * strings.
	 */
	@Override
	public Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long orgPkValue, Set<Long> materialIDSet) {
		
		return PurApplyBillHelper.getMaterialFitOperatorNew(orgPkValue, materialIDSet);
	}
	
	/**
	 * 批量更新采购申请单分录的采购员、采购组和采购方式
	 * 
	 * @param params
	 *            Map<Long, Map<String, Object>> 参数为Map类型
	 *            key为采购申请单分录Id,value中可包含 id：采购申请单id，entryoperator：采购员，
	 *            entryoperatorgroup：采购组，purmethod：采购方式
	 * @return List<Map<String, Object>>
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<Map<String, Object>> updateOperatorAndGroup(Map<Long, Map<String, Object>> params) {
		// The result holds one map per entry with reason, success, id and purapplybillentryid.
		// Empty params give an empty list, so an empty result does not mean anything was updated.
		List<Map<String, Object>> result = new ArrayList<>(8);
		// 参数校验
		if(params == null || params.isEmpty()) {
			return result;
		}
		// 校验参数：分录ID、采购方式、采购员与采购组
		result.addAll(this.checkInPutParamForUpdate(params, true));
		// Validation has already removed the failing entry from params. Any error ends the call
		// here, so no bill is changed when one entry is bad.
		if(result != null && result.size() > 0) {
			return result;
		}
		// 参数合理性校验
		if(params != null && !params.isEmpty()) {
			// mapIDs keeps the bill id the caller sent for each entry, used only to echo ids in
			// messages. The "id" value must be a Long or null because of the cast.
			Map<Long, Long> mapIDs = new HashMap<>(params.size());
			
			for (Iterator<Map.Entry<Long, Map<String, Object>>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Long, Map<String, Object>> entrys = iterator.next();
				if(entrys == null) {
					continue;
				}
				Long purapplybillentryid = entrys.getKey();
				Map<String, Object> value = entrys.getValue();
				if(value == null) {
					continue;
				}
				Long id = (Long) value.get("id");
				mapIDs.put(purapplybillentryid, id);
			}
			
			// 取出申请单分录 id 查询申请单分录 是否存在且状态符合条件
			Map<Long, Long> purApplyBillEntryIDsAndIDs = getPurApplyBillEntryIDsAndIDs(params);
			// 返回界面做成功失败消息
			result.addAll(notExistEntryIDs(params, mapIDs, purApplyBillEntryIDsAndIDs));
			// Entries that are missing or not in an audited bill have been reported and removed
			// from params. If there are any, only these errors are returned and nothing is saved.
			if(result != null && result.size() > 0) {
				return result;
			}
			
			// 判断参数是否有返回失败信息针对没有失败信息进行修改申请单行的采购员采购组

			String selectProperty = "id,billentry.entryoperatorgroup,billentry.entryoperator,billentry.purmethod";
			
			if(params.isEmpty()) {
				return result;
			}
			
			// 开始修改采购申请单
			DynamicObject[] purApplyBills = BusinessDataServiceHelper.load("pm_purapplybill", selectProperty, new QFilter[] { new QFilter("id", "in", purApplyBillEntryIDsAndIDs.values())});
			if(purApplyBills == null || purApplyBills.length == 0) {
				return result;
			}
			// 采购组采购员写入申请单行进行修改
			this.modifyBillEntry(purApplyBills , params);
			// 成功返回信息
			result.addAll(this.addResultByOpR(purApplyBillEntryIDsAndIDs, mapIDs));

		}
		return result;
	}

	/**
	 * 新增返回数据 成功
	 * 
	 * @param entryIdAndIdMap
	 * @param mapIDs
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private List<Map<String, Object>> addResultByOpR(Map<Long, Long> entryIdAndIdMap,
			Map<Long, Long> mapIDs) {
		// 成功返回结果集合
		List<Map<String, Object>> resultByOpr = new ArrayList<>(8);
		// Every requested entry survived the existence check to reach here, so this yields one
		// success map per entry of params, with the bill id taken from the caller's values.
		for (Iterator iterator = entryIdAndIdMap.keySet().iterator(); iterator.hasNext();) {
			
			Long entryId = (Long) iterator.next();
			
			Map<String, Object> map = new HashMap<>(5);
			
			map.put("reason", "");
			// 记录成功标志
			map.put("success", true);
			// 采购申请分录id
			map.put("purapplybillentryid", entryId);
			// 采购申请单id
			map.put("id", mapIDs.get(entryId));
			
			// 保存返回结果
			resultByOpr.add(map);
			
		}
		
		return resultByOpr;
	}
	/**
	 * 调用保存接口进行保存
	 * 
	 * @param purApplyBills
	 *            DynamicObject[] 数组类型
	 * @param params
	 *            Map<Long, Map<String, Object>>
	 * @return 保存结果，当前始终为null
	 */
	
	private OperationResult modifyBillEntry(DynamicObject[] purApplyBills, Map<Long, Map<String, Object>> params) {
		
		OperationResult saveResult = null;
		
		if(params == null || params.isEmpty()) {
			return saveResult;
		}
		
		Set<Long> longs = params.keySet();
		
		List<DynamicObject> purApplyList = new ArrayList<>();
		
		if(purApplyBills == null || purApplyBills.length == 0) {
			return saveResult;
		}
		
		for (DynamicObject purApplyDyn : purApplyBills) {
			
			if(purApplyDyn == null) {
				continue;
			}
			
			DynamicObjectCollection billentrys = purApplyDyn.getDynamicObjectCollection("billentry");
			// 是否修改了 true - 修改了 false 未修改
			boolean change = false;
			for (DynamicObject entry : billentrys) {
				
				if(entry == null) {
					continue;
				}
				
				// The entry primary key is matched against the param keys. Only non-null fields
				// overwrite, so a caller can change just purmethod and leave operator and group as
				// they are.
				if(longs.contains(entry.getPkValue())) {
					
					Map<String, Object> paramMap = params.get(entry.getPkValue());
					
					if(paramMap == null) {
						continue;
					}
					
					if(paramMap.get("entryoperator") != null) {
						entry.set("entryoperator", paramMap.get("entryoperator"));
						change = true;
					}
					if(paramMap.get("entryoperatorgroup") != null) {
						entry.set("entryoperatorgroup", paramMap.get("entryoperatorgroup"));
						change = true;
					}
					if(paramMap.get("purmethod") != null) {
						entry.set("purmethod", paramMap.get("purmethod"));
						change = true;
					}
				}
			}
			
			// A bill is queued for saving only if at least one of its matched entries was set.
			// Bills whose matched params were all null are not written.
			if(change) {
				purApplyList.add(purApplyDyn);
			}
		}
		
		if(purApplyList != null) {
			// All changed bills are written in one SaveServiceHelper.update call.
			SaveServiceHelper.update(purApplyList.toArray(new DynamicObject[0]));
		}
		
		return saveResult;
	}
	
	/**
	 * 操作参数Option
	 * 
	 * @return OperateOption 返回创建的option
	 */
	private OperateOption createOperateOption() {
		// Builds a default OperateOption with nothing set on it.
		OperateOption option = OperateOption.create();
		return option;
	}
	
	/**
	 * 筛选params中不存在或未审核的申请单分录ID，添加对应的返回信息并从params中移除。
	 * 
	 * @param params
	 * @param mapIDs
	 * @param purApplyBillEntryIDsAndIDs
	 */
	@SuppressWarnings("rawtypes")
	private List<Map<String, Object>> notExistEntryIDs(Map<Long, Map<String, Object>> params, Map<Long, Long> mapIDs,
			Map<Long, Long> purApplyBillEntryIDsAndIDs) {
		// 错误返回结果集合
		List<Map<String, Object>> errorMsg = new ArrayList<>(8);
		
		if(params == null || params.isEmpty()) {
			return errorMsg;
		}
		
		Set<Long> notExistEntryIDs = new HashSet<>();
		// 判断不存在在申请单分录存在判断取出申请单分录id
		if(purApplyBillEntryIDsAndIDs == null || purApplyBillEntryIDsAndIDs.isEmpty()) {
			// 复制一份，下面会从params中移除
			notExistEntryIDs = new HashSet<>(params.keySet());
		}else {
			Set<Long> entryIDs = params.keySet();
			// Collects the missing ids into a separate set first, so the removals in the next loop
			// do not disturb this iteration.
			for (Long entryID : entryIDs) {
				if(!purApplyBillEntryIDsAndIDs.containsKey(entryID)) {
					notExistEntryIDs.add(entryID);
				}
			}
		}
		// 判断
		for(Long entryID : notExistEntryIDs) {
			Map<String, Object> map = new HashMap<>(4);
			map.put("reason", ResManager.loadKDString("采购申请单行ID不存在或不是已审核状态。", "PurApplyServiceImpl_7", "scmc-pm-mservice", new Object[] {}));
			map.put("success", false);
			map.put("id", mapIDs != null ? mapIDs.get(entryID) : null);
			map.put("purapplybillentryid", entryID);
			errorMsg.add(map);
			
			// This changes the caller's map. The update path relies on params afterwards holding
			// only entries that exist in audited bills.
			params.remove(entryID);
		}
		return errorMsg;
	}
	
	/**
	 * 取出申请单分录 id 查询申请单分录 是否存在且状态符合条件
	 * 
	 * @param params
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private Map<Long, Long> getPurApplyBillEntryIDsAndIDs(Map<Long, Map<String, Object>> params) {
		
		Map<Long,Long> ids = new HashMap<>();
		
		if(params == null || params.isEmpty()) {
			return ids;
		}
		//分录ID过滤
		QFilter entryIdFilter = new QFilter("billentry.id","in",params.keySet());
		//已审核状态
		QFilter auditFilter = new QFilter("billstatus","=", StatusEnum.AUDIT.getValue());
		// Only bills in the AUDIT status count, so an entry of a saved or submitted bill gets the
		// same "not exist or not audited" reason as an unknown id.
		DynamicObjectCollection entrys = QueryServiceHelper.query("pm_purapplybill", "id,billentry.id", new QFilter[] { entryIdFilter, auditFilter});
		
		for (DynamicObject entry : entrys) {
			
			if(entry == null) {
				continue;
			}
			
			// Maps entry id to bill id. Both values are cast to Long.
			ids.put((Long) entry.get("billentry.id"), (Long) entry.get("id"));
		}
		
		return ids;
	}
	
	/**
	 * 入参校验
	 * 
	 * @param params
	 * @param termOfValidity
	 */
	@SuppressWarnings("rawtypes")
	private List<Map<String, Object>> checkInPutParamForUpdate(Map<Long, Map<String, Object>> params, boolean termOfValidity) {
		// 错误返回结果集合
		List<Map<String, Object>> errorMsg = new ArrayList<>(8);

		// 参数校验，若参数为空则直接将校验不通过的参数返回
		if(params == null || params.isEmpty()) {
			return errorMsg;
		}
		
		// Maps each operator record's primary key to its group id. The records come only from the
		// groups named in params.
		Map<Object, Object> operatorGrpMap = new HashMap<>();
		// 取出传入采购组下的所有采购员
		Map<Object, DynamicObject> operatorMap = this.getOperators(params);
		if(operatorMap != null && !operatorMap.isEmpty()) {
				for (Iterator<Map.Entry<Object, DynamicObject>> operators = operatorMap.entrySet().iterator(); operators.hasNext();) {
					
					Map.Entry<Object, DynamicObject> operator = operators.next();
					
					if(operator == null) {
						continue;
					}
					
					DynamicObject operatorValue = operator.getValue();
					
					if(operatorValue != null) {
						Long operatorgrpid = operatorValue.getLong("operatorgrpid");
						operatorGrpMap.put(operatorValue.getPkValue(), operatorgrpid);
					}
					
				}
		}

		// 判断参数采购方式是否是指定的采购方式
		List<String> purmethodList = new ArrayList<>();
		
		// A null purmethod skips this check. Any other value outside these three rejects the
		// entry.
		purmethodList.add("order");
		purmethodList.add("mall");
		purmethodList.add("sourc");

		// Entries are checked in map order, and the loop stops at the first failing one after
		// removing it through the iterator. So at most one error comes back per call, and later
		// entries stay unchecked.
		Iterator<Map.Entry<Long, Map<String, Object>>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Map<String, Object>> param = iterator.next();
			if(param == null) {
				continue;
			}
			Object purapplybillentryidentryid = param.getKey();
			Map<String, Object> value = param.getValue();
			// A null or empty value map fails, and its "id" field holds the value map itself.
			if(value == null || value.isEmpty()) {
				Map<String, Object> map = new HashMap<>(4);
				// reason : 采购申请单错误
				map.put("reason", ResManager.loadKDString("同步采购申请单参数错误。", "PurApplyServiceImpl_3", "scmc-pm-mservice", new Object[] {}));
				// 记录成功标志
				map.put("success", false);
				// 采购申请单id
				map.put("id", value);
				// 采购申请单分录ID
				map.put("purapplybillentryid", purapplybillentryidentryid);
				errorMsg.add(map);
				
				// 剔除当前map
				iterator.remove();
				break;
			}
			
			// A null key or 0 counts as a missing entry id.
			if(value != null && (purapplybillentryidentryid == null || Long.valueOf("0").equals(purapplybillentryidentryid))) {
				Map<String, Object> map = new HashMap<>(4);
				// reason : 采购申请单错误
				map.put("reason", ResManager.loadKDString("同步采购申请单参数错误，采购申请单行ID为空。", "PurApplyServiceImpl_4", "scmc-pm-mservice", new Object[] {}));
				// 记录成功标志
				map.put("success", false);
				// 采购申请单id
				map.put("id", value.get("id"));
				// 采购申请单分录ID
				map.put("purapplybillentryid", purapplybillentryidentryid);
				errorMsg.add(map);
				
				// 剔除当前map
				iterator.remove();
				break;
			}
			
			if(value != null && purmethodList != null && !purmethodList.isEmpty() && (value.get("purmethod") != null) && !purmethodList.contains(value.get("purmethod"))) {
				Map<String, Object> map = new HashMap<>(4);
				// reason : 采购申请单错误
				map.put("reason", ResManager.loadKDString("采购方式不符合条件，请修改。", "PurApplyServiceImpl_5", "scmc-pm-mservice", new Object[] {}));
				// 记录成功标志
				map.put("success", false);
				// 采购申请单id
				map.put("id", value.get("id"));
				// 采购申请单分录ID
				map.put("purapplybillentryid", purapplybillentryidentryid);
				errorMsg.add(map);
				// 剔除当前map
				iterator.remove();
				break;
			}
			
			// The pairing is checked only when both operator and group are given. The operator's
			// key must be among the loaded operators and carry that group id: for example,
			// operator 5 of group 10 passes with group 10 and fails with group 11 or when it is
			// absent from the loaded set.
			if(value != null && operatorGrpMap!= null && value.get("entryoperator") != null && value.get("entryoperatorgroup") != null && (operatorGrpMap.get(value.get("entryoperator")) == null || !operatorGrpMap.get(value.get("entryoperator")).equals(value.get("entryoperatorgroup")))) {
				Map<String, Object> map = new HashMap<>(4);
				// reason : 采购申请单错误
				map.put("reason", ResManager.loadKDString("采购员不在采购组之中，请修改。", "PurApplyServiceImpl_6", "scmc-pm-mservice", new Object[] {}));
				// 记录成功标志
				map.put("success", false);
				// 采购申请单id
				map.put("id", value.get("id"));
				// 采购申请单分录ID
				map.put("purapplybillentryid", purapplybillentryidentryid);
				errorMsg.add(map);
				// 剔除当前map
				iterator.remove();
				break;
			}
			
		}
		
		return errorMsg;
	}

	/**
	 * 根据传入的采购组查询有效的采购员
	 * 
	 * @param params
	 * @return
	 */
	private Map<Object, DynamicObject> getOperators(Map<Long, Map<String, Object>> params) {
		
		// Returns null for empty params, and the caller checks for null before use.
		if(params == null || params.isEmpty()) {
			return null;
		}
		
		List<Object> operators = new ArrayList<>();
		// 采购组封装
		
		Iterator<Map.Entry<Long, Map<String, Object>>> iterator = params.entrySet().iterator();
		if(iterator == null) {
			return null;
		}
		
		while (iterator.hasNext()) {
			Map.Entry<Long, Map<String, Object>> param = iterator.next();
			if(param == null) {
				continue;
			}
			Map<String, Object> value = param.getValue();
			if(value != null && value.get("entryoperatorgroup") != null) {
				operators.add(value.get("entryoperatorgroup"));
			}
		}
		
		// Keeps operator records whose group type is "CGZ", whose group is one of those collected
		// from params, and that are not marked invalid.
		QFilter qFilter02 = new QFilter("opergrptype", "=",
				"CGZ");
		
		//传递过来的采购组的值
		QFilter qFilter03 = new QFilter("operatorgrpid", "in",
				operators);

		QFilter qFilter04 = new QFilter("invalid", "=",
				Boolean.FALSE);
		
		Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper
				.loadFromCache("bd_operator",
						"id,operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid",
						new QFilter[] { qFilter02, qFilter03,qFilter04});
		
		return operatorMap;
	}

	/**
	 * Only bills whose changestatus is CHANGING, REVISING or SUBMIT appear, mapped to true. Bills
	 * with other statuses or unknown ids are absent rather than false, so callers should read a
	 * missing key as not changing.
	 */
	@Override
	public Map<Long, Boolean> getPurApplyChangeStatus(Set<Long> billIDSet) {
		
		Map<Long, Boolean> result = new HashMap<>();
		
		if(billIDSet == null || billIDSet.isEmpty()) {
			return result;
		}
		log.info("执行采购申请单变更状态查询微服务：getPurApplyChangeStatus--begin:"+billIDSet.size());
    	// =========拆包处理-开始
		List<List<Long>> lists = new ArrayList<>();
		// Sets larger than BATCH_COUNT go through PartitionUtils.partition with that size. Smaller
		// sets are sent as one list.
		if (billIDSet.size() > BATCH_COUNT) {
			lists = PartitionUtils.partition(new ArrayList<>(billIDSet), BATCH_COUNT);
		} else {
			lists.add(new ArrayList<>(billIDSet));
		}
		if (lists == null || lists.isEmpty()) {
			return result;
		}
		// =========拆包处理-结束
		// 查询变更状态为CHANGING、REVISING或SUBMIT的单据
		for (List<Long> list : lists) {

			// Each batch opens its own DataSet in try-with-resources, so the set is closed even if
			// reading throws. The class name serves as the query's algo key.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"pm_purapplybill", "id,changestatus",
					new QFilter[] { new QFilter("id", "in", list) }, null)) {
				while (queryDataSet != null && queryDataSet.hasNext()) {
					Row bill = queryDataSet.next();
					Long id = bill.getLong("id");
					String changestatus = bill.getString("changestatus");
					if (ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
						result.put(id, true);
					} else if (ChangeStatusEnum.REVISING.getValue().equals(changestatus)) {
						result.put(id, true);
					} else if (ChangeStatusEnum.SUBMIT.getValue().equals(changestatus)) {
						result.put(id, true);
					}
				}
			}
		}
		log.info("执行采购申请单变更状态查询微服务：getPurApplyChangeStatus--end:"+result.size());
		return result;
	}
}
