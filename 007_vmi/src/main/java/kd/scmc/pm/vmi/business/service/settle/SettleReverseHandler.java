/*
 * Reverses settlement for one batch of VMI settle records by walking the linked inbound (purIn)
 * and inventory virtual bills back to saved status and deleting them. settleReverse calls init to
 * resolve both bill entities from the settle model, loads the bills, rejects the batch if any
 * referenced id is missing, and groups the bills by status. It then unaudits "C" bills, unsubmits
 * "B" bills and deletes "A" bills, inventory before inbound at each stage. doVirtualOp adds the
 * ids it reverted into the saved sets, so they are deleted later in the same run. Every exit goes
 * through buildAndsaveOpResult, which refreshes the records, marks finished ones, saves them and
 * deletes the successful ones, while transfer bills get their executed status and quantity updated
 * along the way.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * Holds state for a single batch. The entity fields and billIds stay null until init runs inside
 * settleReverse, and the other methods rely on them.
 */
class SettleReverseHandler {
	/**
	 * Keyed by settle record id. It is replaced by the map that
	 * VMISettleRecordHelper.updateRecordVirBillStatus returns.
	 */
	private Map<Long, VMISettleRecordInfo> oneSettleLogRecords;  // 一批结算记录信息
	/**
	 * Key set of the batch map taken in init. It is used to attach exception text to every record
	 * of the batch.
	 */
	private Set<Long> billIds;   //本批结算记录ID
	private String purInEntity;  //结算记录关联入库单实体
	private String invEntity;    //结算记录关联地库存虚单实体
	
	/**
	 * The caller's map is stored as given; it is not copied.
	 */
	public SettleReverseHandler(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
		this.oneSettleLogRecords = oneSettleLogRecords;
	}
	private static final Log log = LogFactory.getLog(SettleReverseHandler.class);
	/**
	 * Each stage returns early on the first failed operation, so later stages never run for that
	 * batch.
	 */
	public OperationResult settleReverse() {
		log.info("当前反结算的结算记录ID为：" + oneSettleLogRecords.keySet());
		List<VMISettleRecordInfo> recordInfoList = new ArrayList<>(oneSettleLogRecords.values());
		// Must run first, because purInEntity and invEntity are needed to read param and to load
		// the bills.
		init(recordInfoList);
		// 组装所需信息
		Map<String, HashSet<Long>> param = VMISettleRecordHelper.buildEntityAndVBillIds(recordInfoList);
		// An entity with no ids in the batch yields an empty set, so its load and its operations
		// are skipped.
		HashSet<Long> purInBillIds = param.get(purInEntity) == null ? new HashSet<>(10) : param.get(purInEntity);
		HashSet<Long> invBIllIds = param.get(invEntity) == null ? new HashSet<>(10) : param.get(invEntity);
		
		List<DynamicObject> purInBillList = new ArrayList<>(10);
		if (!CommonUtils.isNull(purInBillIds)) {
			DynamicObject[] purInBills = BusinessDataServiceHelper.load(purInEntity,
					"id,billno,billstatus",
					new QFilter[] { new QFilter("id", "in", purInBillIds) });
			purInBillList = new ArrayList<>(Arrays.asList(purInBills));
		}
		
		List<DynamicObject> invBillsList = new ArrayList<>(10);
		if (!CommonUtils.isNull(invBIllIds)) {
			DynamicObject[] invBills = BusinessDataServiceHelper.load(invEntity,
					"id,billno,billstatus",
					new QFilter[] { new QFilter("id", "in", invBIllIds) });
			invBillsList = new ArrayList<>(Arrays.asList(invBills));
		}
		// Lists ids that were requested but not found by the load, for each entity.
		List<Long> invalidPurInIds = checkIdValid(purInBillIds, purInBillList);
		List<Long> invalidInvIds = checkIdValid(invBIllIds, invBillsList);
		// id 无效
		if (!invalidPurInIds.isEmpty() || !invalidInvIds.isEmpty()) {
			return buildHasInvalidBillOpResult(invalidPurInIds, invalidInvIds);
		}
		
		// 按单据状态分组
		Map<String, HashSet<Object>> statusPurInMap = groupByBillStatus(purInBillList);
		Map<String, HashSet<Object>> statusInvMap = groupByBillStatus(invBillsList);
		
		// These sets are mutable on purpose: doVirtualOp adds the successfully unaudited or
		// unsubmitted ids to them, so those bills are deleted as well.
		HashSet<Object> saveInvBillIDs = statusInvMap.get("A") == null ? new HashSet<>(10) : statusInvMap.get("A");
		HashSet<Object> savePurInBillIDs = statusPurInMap.get("A") == null ? new HashSet<>(10) : statusPurInMap.get("A");
		log.info("执行虚单操作前为保存状态地库存虚单为："+saveInvBillIDs);
		log.info("执行虚单操作前为保存状态地入库虚单为："+savePurInBillIDs);
		// 操作前状态为审核状态的地库存入库单进行反审核操作
		HashSet<Object> auditInvBillIDs = statusInvMap.get("C") == null ? new HashSet<>(10) : statusInvMap.get("C");
		log.info("当前为审核状态地库存虚单为："+auditInvBillIDs);
		if (!CommonUtils.isNull(auditInvBillIDs)) {
			// Passing saveInvBillIDs makes the unaudited inventory bills candidates for the delete
			// stage.
			OperationResult invUnAuditOp = doVirtualOp(auditInvBillIDs,"unaudit" ,invEntity,invBillsList,saveInvBillIDs);
			// On failure, the transfer bill rows of the inventory bills that were unaudited are
			// still moved to "in execution" with negated quantities before returning.
			if (!invUnAuditOp.isSuccess()) {
				// 更改记录为执行状态，更新虚单状态
				oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
				OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
				updateTransferBillExcutedStatusAndQty(oneSettleLogRecords,VMISettleExcutedStatusEnum.EXCUTION,invUnAuditOp.getSuccessPkIds());
				return operationResult;
			}
			// 更改该地库存虚单关联的记录为执行状态，更新虚单状态
			oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
			updateTransferBillExcutedStatusAndQty(oneSettleLogRecords,VMISettleExcutedStatusEnum.EXCUTION,invUnAuditOp.getSuccessPkIds());
		}
		// 操作前状态为审核状态的地入库单进行反审核操作
		HashSet<Object> auditPurInBillIDs = statusPurInMap.get("C") == null ? new HashSet<>(10) : statusPurInMap.get("C");
		log.info("当前为审核状态地入库虚单为："+auditPurInBillIDs);
		if (!CommonUtils.isNull(auditPurInBillIDs)) {
			OperationResult purInUnAuditOp = doVirtualOp(auditPurInBillIDs,"unaudit",purInEntity,purInBillList,savePurInBillIDs);
			if (!purInUnAuditOp.isSuccess()) {
				// Inbound bill failures only save the records; transfer bills are left as they
				// are.
				OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
				return operationResult;
			}
		}
		
		// 操作前状态为提交状态的地库存入库单进行撤销操作
		HashSet<Object> submitInvBillIDs = statusInvMap.get("B") == null ? new HashSet<>(10) : statusInvMap.get("B");
		log.info("当前为提交状态地库存虚单为："+submitInvBillIDs);
		if (!CommonUtils.isNull(submitInvBillIDs)) {
			OperationResult invUnSubmitOp = doVirtualOp(submitInvBillIDs,"unsubmit" ,invEntity,invBillsList,saveInvBillIDs);
			if (!invUnSubmitOp.isSuccess()) {
				OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
				return operationResult;
			}
		}
		// 操作前状态为提交状态的地入库单进行撤销操作
		HashSet<Object> submitPurInBillIDs = statusPurInMap.get("B") == null ? new HashSet<>(10) : statusPurInMap.get("B");
		log.info("当前为提交状态地入库虚单为："+submitPurInBillIDs);
		if (!CommonUtils.isNull(submitPurInBillIDs)) {
			OperationResult purInUnSubmitOp = doVirtualOp(submitPurInBillIDs,"unsubmit",purInEntity,purInBillList,savePurInBillIDs);
			if (!purInUnSubmitOp.isSuccess()) {
				OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
				return operationResult;
			}
		}
		
		log.info("执行虚单操作后————为保存状态地库存虚单为："+saveInvBillIDs);
		log.info("执行虚单操作后————为保存状态地入库虚单为："+savePurInBillIDs);
		// 对当前为保存状态的虚单进行删除
		if (!CommonUtils.isNull(saveInvBillIDs)) {
			OperationResult invDeleteOp = doVirtualOp(saveInvBillIDs,"delete" ,invEntity,invBillsList,null);
			if (!invDeleteOp.isSuccess()) {
				OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
				return operationResult;
			}
		}
		if (!CommonUtils.isNull(savePurInBillIDs)) {
			OperationResult purInDeleteOp = doVirtualOp(savePurInBillIDs, "delete", purInEntity, purInBillList, null);
			if (!purInDeleteOp.isSuccess()) {
				OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
				// Transfer rows whose entries no longer reference any virtual bill are reset to
				// unexecuted.
				updateTransferBillExcutedStatusAndQty(oneSettleLogRecords,VMISettleExcutedStatusEnum.UNEXCUTED,purInDeleteOp.getSuccessPkIds());
                return operationResult;
            }
		}
        OperationResult operationResult = buildAndsaveOpResult(oneSettleLogRecords);
        // null is acceptable here, because successBillIds is only read in the EXCUTION branch.
        updateTransferBillExcutedStatusAndQty(oneSettleLogRecords,VMISettleExcutedStatusEnum.UNEXCUTED,null);
		return operationResult;
	}
	/**
	 * 更新调拨单执行状态及执行数量
	 * @param oneSettleLogRecords 	结算记录
	 * @param statusEnum 			目标执行状态
	 * @param successBillIds		操作成功的虚单ID
	 */
	private void updateTransferBillExcutedStatusAndQty(
			Map<Long, VMISettleRecordInfo> oneSettleLogRecords, VMISettleExcutedStatusEnum statusEnum,List<Object> successBillIds) {
		// Keyed by the source transfer bill entry id. If two entries share a source row, the later
		// one overwrites the earlier.
		Map<Long, Map<String, BigDecimal>> qtyMap = new HashMap<Long, Map<String, BigDecimal>>(16);
		Set<Long> unExcutedEntryIds = new HashSet<>(16);
		for (VMISettleRecordInfo record : oneSettleLogRecords.values()) {
			Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
			entryInfos.entrySet().forEach(entry -> {
				VMISettleRecordEntryInfo entryValue = entry.getValue();
				String invBillStatus = entryValue.getInvBillStatus();
				Long invBillId = entryValue.getInvBillId();
				// Applies only to entries whose inventory bill is now saved ("A") and was in this
				// unaudit's success list. For example, qty 5 is stored as excutedqty -5, and a
				// null qty is stored as 0.
				if ("A".equals(invBillStatus) 
						&& VMISettleExcutedStatusEnum.EXCUTION == statusEnum
						&& successBillIds != null && successBillIds.contains(invBillId)) {
					// 反审核执行中
					Map<String, BigDecimal> rowQtyMap = new HashMap<>(5);
					rowQtyMap.put("excutedqty", entryValue.getQty() == null ? BigDecimal.ZERO : entryValue.getQty().negate());
					rowQtyMap.put("excutedbaseqty", entryValue.getBaseQty() == null ? BigDecimal.ZERO : entryValue.getBaseQty().negate());
					rowQtyMap.put("excutedauxqty", entryValue.getAuxQty() == null ? BigDecimal.ZERO : entryValue.getAuxQty().negate());
                    qtyMap.put(entryValue.getSrcBillEntryId(),rowQtyMap);
				} else if (VMISettleExcutedStatusEnum.UNEXCUTED == statusEnum) {
					Long purInBillId = entryValue.getPurInBillId();
					String purInBillStatus = entryValue.getPurInBillStatus();
					if (invBillId == null && purInBillId == null
							&& invBillStatus == null && purInBillStatus == null) {
						unExcutedEntryIds.add(entryValue.getSrcBillEntryId());
					}
				}
			});;
		}
		
		// EXCUTION sends only the rows that have quantities. UNEXCUTED sends the row ids with no
		// quantity map.
		if (VMISettleExcutedStatusEnum.EXCUTION == statusEnum) {
			TransferBillHelper.changeTransferBillExcutedStatusAndQty(qtyMap.keySet(), statusEnum,qtyMap);
		} else if (VMISettleExcutedStatusEnum.UNEXCUTED == statusEnum) {
			TransferBillHelper.changeTransferBillExcutedStatusAndQty(unExcutedEntryIds, statusEnum,null);
		}
		
		
	}
	/**
	 * @param result 反结算结果，其中成功的记录删除
	 */
	private void deleteRecordByResult(OperationResult result) {
		List<Object> successPkIds = result.getSuccessPkIds();
		// Re-queries pm_vmisettlerecord so that only ids that still exist are passed to delete.
		DynamicObjectCollection query = QueryServiceHelper.query(this.getClass().getName(), "pm_vmisettlerecord", "id",
				new QFilter[] { new QFilter("id", "in", successPkIds) }, null);
		List<Object> deleteIds = new ArrayList<>(successPkIds.size());
		query.forEach(dym -> {
			deleteIds.add(dym.get("id"));
		});
		
		if (!CommonUtils.isNull(deleteIds)) {
			// The result of the delete operation is not checked.
			OperateHelper.invokeBillOp("delete","pm_vmisettlerecord",deleteIds.toArray());
		}
	}
	/**
	 * @param virtualBillIDs  虚单ID
	 * @param opKey			目标操作OP
	 * @param entity		虚单实体
	 * @param virtualBillDymList    虚单动态对象
	 * @param successAddTarget		操作后状态为保存状态的虚单ID Set
	 * @return kd.bos.entity.operate.result.OperationResult
	 */
	private OperationResult doVirtualOp(HashSet<Object> virtualBillIDs, String opKey, String entity,
			List<DynamicObject> virtualBillDymList,HashSet<Object> successAddTarget) {
		// An empty result is returned when there are no ids, and it is also the fallback if
		// invokeBillOp throws.
		OperationResult OpResult = new OperationResult();
		if (!CommonUtils.isNull(virtualBillIDs)) {
			try {
				OpResult = OperateHelper.invokeBillOp(opKey, entity, virtualBillIDs.toArray(new Long[0]));
				// 操作后目标状态为保存时，记录下该虚单ID ，用于删除
				if (successAddTarget != null) {
					// Success ids are added even when the overall operation fails, so bills that
					// did revert still reach the delete stage.
					successAddTarget.addAll(OpResult.getSuccessPkIds());
				}
				if (OpResult.isSuccess()) {
					return OpResult;
				} else {
					// 操作失败，将业务异常赋值给目标单据
					updateRecordByOp(OpResult, billIds, virtualBillDymList, opKey);
					OpResult.setSuccess(false);
					return OpResult;
				}
			} catch (Exception e) {
				// 操作失败，将系统异常信息赋值给目标单据
				String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
				VMISettleRecordHelper.addExceptionMsg(oneSettleLogRecords, billIds, exceptionMsg,VMISettleResultEnum.REVERSEFAIL);
				OpResult.setSuccess(false);
				return OpResult;
			}
		}
		return OpResult;
	}
	private OperationResult buildHasInvalidBillOpResult(List<Long> invalidPurInIds, List<Long> invalidInvIds) {
		// The template takes the entity display name and the missing id, giving one message per
		// id.
		String msg  = ResManager.loadKDString("“%1$s”ID“%2$s”不存在。", "VMISettleReverseService_14",
				"scmc-pm-vmi", new Object[0]);
		// Keyed by bill id. If an inbound id equals an inventory id, the inbound message replaces
		// the inventory one.
		Map<Long, String> errorMsg = new HashMap<>(10);
		if (!CommonUtils.isNull(invalidInvIds)) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(invEntity);
			String billDisplayName = entityType.getDisplayName().toString();
			invalidInvIds.forEach(invalidInvId -> {
				errorMsg.put(invalidInvId,String.format(msg, billDisplayName,invalidInvId));
			});
		}
		if (!CommonUtils.isNull(invalidPurInIds)) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(purInEntity);
			String billDisplayName = entityType.getDisplayName().toString();
			invalidPurInIds.forEach(invalidPurinId -> {
				errorMsg.put(invalidPurinId,String.format(msg, billDisplayName,invalidPurinId));
			});
		}
		
		// Records are marked REVERSEFAIL, and then saved through the common result path.
		VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, errorMsg, VMISettleResultEnum.REVERSEFAIL);
		return buildAndsaveOpResult(oneSettleLogRecords);
	}
	/**
	 * @param virtualBIllIds            	校验单据ID是否有效参数
	 * @param virtualBillsList          	数据库中存在的信息
	 * @return java.util.List<java.lang.Long>    虚单ID不存在的ID
	 */
	private List<Long> checkIdValid(HashSet<Long> virtualBIllIds, List<DynamicObject> virtualBillsList) {
		// When nothing is requested and nothing is loaded, there is nothing to report.
		if (CommonUtils.isNull(virtualBIllIds) && CommonUtils.isNull(virtualBillsList)) {
			return new ArrayList<>(5);
		}
		List<Long> virtualBillIdsDB = new ArrayList<>(10);
		List<Long> ids = new ArrayList<>(virtualBIllIds);
		virtualBillsList.forEach(bill ->{
			virtualBillIdsDB.add((Long)bill.getPkValue());
		} );
		// For example, requested {1,2,3} with loaded {1,3} leaves [2].
		ids.removeAll(virtualBillIdsDB);
		return ids;
	}
	private OperationResult buildAndsaveOpResult(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
		// The size is taken before the records are refreshed and is used as the bill count.
		int recordSize = oneSettleLogRecords.size();
		// The order matters: bill statuses are refreshed first, then records with no remaining
		// bills are marked successful, then the records are persisted. Reassigning this parameter
		// does not change the field.
		oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
		oneSettleLogRecords = updateRecordStatus(oneSettleLogRecords);
		VMISettleRecordHelper.updateVMIRecord(oneSettleLogRecords);
		List<Object> successPkIds = new ArrayList<>(10);
		String settleLotNo = null;
		for (VMISettleRecordInfo info : oneSettleLogRecords.values()) {
			// The message uses the lot number of the first record iterated.
			if (settleLotNo == null) {
				settleLotNo = info.getSettleLotNo();
			}
			if (VMISettleResultEnum.REVERSESUCCESS.getValue().equals(info.getSelttleResult())) {
				successPkIds.add(info.getId());
			}
		}
		OperationResult result = new OperationResult();
		result.setBillCount(recordSize);
		result.setSuccessPkIds(successPkIds);
		// The batch succeeds only if every record reverse-succeeded. For example, with 3 records
		// of which 2 succeeded, the result fails with the lot-number message but still lists the 2
		// ids.
		if (successPkIds.size() == recordSize) {
			result.setSuccess(true);
		} else {
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			errorInfo.setTitle(ResManager.loadKDString("反结算失败。", "VMISettleReverseService_9", "scmc-pm-vmi",
					new Object[0]));
			String msg = String.format(ResManager.loadKDString("结算批号“%1$s”反结算失败，具体信息请查看结算记录。",
					"VMISettleReverseService_15",
					"scmc-pm-vmi", new Object[0]),settleLotNo);
	    	errorInfo.setMessage(msg);
			errorInfo.setLevel(ErrorLevel.Error);
	    	result.setSuccess(false);
			result.addErrorInfo(errorInfo);
		}
		// 反结算成功的记录删除
		deleteRecordByResult(result);
		return result;
	}
	
	/**
	 * @param settleRecordInfoMap 校验是否应该标记反结算成功
	 * @return java.util.Map<java.lang.Long,kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo>
	 */
	private Map<Long, VMISettleRecordInfo> updateRecordStatus(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
		// An empty map is returned unchanged.
		if (CommonUtils.isNull(settleRecordInfoMap)) {
			return settleRecordInfoMap;
		}
		Iterator<Entry<Long, VMISettleRecordInfo>> iterator = settleRecordInfoMap.entrySet().iterator();
		VMISettleRecordInfo record = null;
		Map<Long,VMISettleRecordEntryInfo> entryInfos = null;
		while (iterator.hasNext()) {
			Entry<Long,VMISettleRecordInfo> recordInfoEntry = iterator.next();
			record = recordInfoEntry.getValue();
			// Null records, and records without entries, are skipped and never marked successful.
			if (CommonUtils.isNull(record)) {
				continue;
			}
			entryInfos = record.getEntryInfos();
			if (CommonUtils.isNull(entryInfos)) {
				continue;
			}
			Iterator<Entry<Long, VMISettleRecordEntryInfo>> entryIterator = entryInfos.entrySet().iterator();
			VMISettleRecordEntryInfo recordEntryInfo = null;
			// A record stays in its prior result if any entry still has a non-zero inbound or
			// inventory bill id. Null and 0 both mean no bill.
			boolean reverseSuccess = true;
			while (entryIterator.hasNext()) {
				Entry<Long, VMISettleRecordEntryInfo> entry = entryIterator.next();
				recordEntryInfo = entry.getValue();
				Long purInBillId = recordEntryInfo.getPurInBillId();
				Long invBillId = recordEntryInfo.getInvBillId();
				if ((purInBillId != null && purInBillId.compareTo(0L) != 0)
						|| (invBillId != null && invBillId.compareTo(0L) != 0)) {
					reverseSuccess = false;
					break;
				}
			}
			if (reverseSuccess) {
				record.setSelttleResult(VMISettleResultEnum.REVERSESUCCESS);
			}
		}
		return settleRecordInfoMap;
	}

	private void init(List<VMISettleRecordInfo> recordInfoList) {
		// Requires at least one record with at least one entry, and takes the source bill form of
		// the first entry as the form for the whole batch.
		String srcBillForm = recordInfoList.get(0).getEntryInfos().entrySet().iterator().next().getValue().getSrcBillForm();
		VMISettleModelInfo vmiSettleModelInfo = VMISettleModelHelper.getVMISettleModelInfo(srcBillForm);
		invEntity = vmiSettleModelInfo.getVMISettleSrcBillEntity();
		purInEntity = vmiSettleModelInfo.getPurInBillEntity();
		// This is a view of the current map's keys, not a copy.
		billIds = oneSettleLogRecords.keySet();
	}
	
	/**
	 * @param billList 传入单据
	 * @return java.util.Map<java.lang.String,java.util.HashSet<java.lang.Object>>
	 */
	private Map<String, HashSet<Object>> groupByBillStatus(List<DynamicObject> billList) {
		// Returns an empty map, so each status lookup in settleReverse falls back to an empty set.
		if (CommonUtils.isNull(billList)) {
			return new HashMap<>(5);
		}
		Map<String, HashSet<Object>> result = new HashMap<>(10);
		for (DynamicObject bill : billList) {
			String billstatus = bill.getString("billstatus");
			// Shadows the field of the same name; this is the id bucket for one status.
			HashSet<Object> billIds = result.get(billstatus);
			if (billIds == null) {
				billIds = new HashSet<>(10);
			}
			billIds.add(bill.getPkValue());
			result.put(billstatus, billIds);
		}
		return result;
	}
	/**
	 * @param operationResult		操作结果
	 * @param transferBillIds		此轮处理的结算记录ID
	 * @param tarBillList			目标单据数据列表
	 * @param opKey					目标操作OP
	 * @return java.util.List<java.lang.Object>     操作成功的单据id
	 */
	private List<Object> updateRecordByOp(OperationResult operationResult, Collection<Long> transferBillIds,
			List<DynamicObject> tarBillList, String opKey) {
		List<Object> successIds = new ArrayList<>(10);
		try {
			// Failure messages are collected only when the operation did not succeed.
			if (!operationResult.isSuccess()) {
				Map<Long, String> opFialMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);
				VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, opFialMsg, VMISettleResultEnum.REVERSEFAIL);
			}
			successIds = operationResult.getSuccessPkIds();
		} catch (Exception e) {
			String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			VMISettleRecordHelper.addExceptionMsg(oneSettleLogRecords, transferBillIds, exceptionMsg,
					VMISettleResultEnum.REVERSEFAIL);
		}
		return successIds;
	}
}
