/*
 * Retries consignment settlement for a batch of settlement records keyed by transfer bill id. It
 * reads the records to find the purchase-in and settlement source (virtual) entities and loads the
 * linked bills. It submits those in status A, then audits purchase-in bills, and after that
 * settlement source bills, whose transfer-bill entries already have a matching bill past the
 * earlier step. Finally it refreshes and writes back the records. Operation failures are recorded
 * on the records as settle details with a fail result instead of being thrown. The two
 * submitted-id sets accumulate across these steps and are never cleared, so a second retry on the
 * same instance would reuse ids from the first.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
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
 * 寄售结算：重试
 *
 */
class RetrySettleHandler {
    // key 为转单单据id，value 为待重试的结算记录信息
    private Map<Long, VMISettleRecordInfo> oneSettleLogRecords;
    // 转单单据id
    private Set<Long> billIds;
    // 转单单据分录id
    private Set<Long> billEntryIds;
    // 虚拟下推生成的采购入库单的实体
    private String purInEntity;
    // 结算源单（虚单）实体
    private String invInEntity;
    // 已提交的虚单id
    private HashSet<Long> allSubmitInvBillIDs = new HashSet<Long>(10);
    /**
     * Purchase-in bill ids that were in status B or were submitted successfully in this run; with
     * allSubmitInvBillIDs it decides which purchase-in bills get audited.
     */
    private HashSet<Long> allSubmitPurInBillIDs = new HashSet<Long>(10);

    /**
     * Keeps the caller's map itself; updateAndSaveRecord later replaces the field with whatever
     * the record helper returns.
     */
    public RetrySettleHandler(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        this.oneSettleLogRecords = oneSettleLogRecords;
    }

    /**
     * init reads the first entry of the first record, so the map must hold at least one record
     * with at least one entry. Every path ends with the records written back and a result built
     * from their final settle results.
     */
    public OperationResult retry() {
        List<VMISettleRecordInfo> recordInfoList = new ArrayList<VMISettleRecordInfo>(oneSettleLogRecords.values());
        // 初始化数据
        init(recordInfoList);
        // 判断数据是否异常（关联的虚单不全）
        if (!checkVirBillIsCouple()) {
            // 更新单据状态，并回写结算记录
            updateAndSaveRecord();
            // 构建结果
            return buildOpResult(oneSettleLogRecords);
        }
        // 校验单据ID是否全部存在
        Map<String, HashSet<Long>> param = VMISettleRecordHelper.buildEntityAndVBillIds(recordInfoList);
        // A missing key means no ids of that entity were recorded, so an empty set is used and the
        // matching load below is skipped.
        HashSet<Long> purInBillIds = param.get(purInEntity) == null ? new HashSet<Long>(10) : param.get(purInEntity);
        HashSet<Long> invBIllIds = param.get(invInEntity) == null ? new HashSet<Long>(10) : param.get(invInEntity);
        List<DynamicObject> purInBillList = new ArrayList<DynamicObject>(10);
        if (!CommonUtils.isNull(purInBillIds)) {
            // Only id, billno and billstatus are loaded; billstatus drives the grouping below, and
            // the loaded list is later handed to the failure-message helpers.
            DynamicObject[] purInBills = BusinessDataServiceHelper.load(purInEntity, "id,billno,billstatus",
                    new QFilter[] {new QFilter("id", "in", purInBillIds)});
            purInBillList = new ArrayList<DynamicObject>(Arrays.asList(purInBills));
        }
        List<DynamicObject> invBillsList = new ArrayList<DynamicObject>(10);
        if (!CommonUtils.isNull(invBIllIds)) {
            DynamicObject[] invBills = BusinessDataServiceHelper.load(invInEntity, "id,billno,billstatus",
                    new QFilter[] {new QFilter("id", "in", invBIllIds)});
            invBillsList = new ArrayList<DynamicObject>(Arrays.asList(invBills));
        }
        // Ids recorded on the settlement records but no longer found in the database; any such id
        // sends the whole batch to buildHasInvalidBillOpResult with no submit or audit done.
        List<Long> invalidPurInIds = checkIdValid(purInBillIds, purInBillList);
        List<Long> invalidInvIds = checkIdValid(invBIllIds, invBillsList);
        if (invalidPurInIds.isEmpty() && invalidInvIds.isEmpty()) {
            // Each map is keyed by billstatus; only A, B and C are read below, and bills in any
            // other status take no part in the retry.
            Map<String, HashSet<Long>> statusPurInMap = groupByBillStatus(purInBillList);
            Map<String, HashSet<Long>> statusInvMap = groupByBillStatus(invBillsList);
            // 暂存的单据进行虚拟提交
            HashSet<Long> saveInvBillIDs = statusInvMap.get("A") == null ? new HashSet<Long>(10) : statusInvMap.get("A");
            HashSet<Long> savePurInBillIDs = statusPurInMap.get("A") == null ? new HashSet<Long>(10)
                    : statusPurInMap.get("A");
            // Successful submits are added to the all-submitted sets, and status B bills are added
            // just after, so both sets end up holding every bill now at the submitted stage.
            // Example: settlement source bills 1 in A and 2 in B, submit of 1 succeeds, so
            // allSubmitInvBillIDs becomes {1, 2}.
            doVirtualSubmit(saveInvBillIDs, invBillsList, savePurInBillIDs, purInBillList);
            // 已经提交成功的单据
            HashSet<Long> submitInvBillIDs = statusInvMap.get("B") == null ? new HashSet<Long>(10) : statusInvMap.get("B");
            HashSet<Long> submitPurInBillIDs = statusPurInMap.get("B") == null ? new HashSet<Long>(10)
                    : statusPurInMap.get("B");
            allSubmitInvBillIDs.addAll(submitInvBillIDs);
            allSubmitPurInBillIDs.addAll(submitPurInBillIDs);
            // 以上是对已经保存的单据进行虚拟提交

            // 已审核的采购入库单
            HashSet<Long> auditPurInBillIDs = statusPurInMap.get("C") == null ? new HashSet<Long>(10)
                    : statusPurInMap.get("C");

            // 释放参数变量的内存
            param = null;
            // The two status maps are dropped, but the status C set taken from the purchase-in map
            // stays alive through auditPurInBillIDs.
            statusInvMap = null;
            statusPurInMap = null;
            // 审核采购入库单
            List<BFRow> targetRowIds = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry",
                    billIds.toArray(new Long[0]), billEntryIds.toArray(new Long[0]),
                    OperateHelper.getBFTrackerOperateOption());
            // targetRowIds links each transfer-bill entry (source row) to its pushed target rows.
            // A submitted purchase-in bill is audited only if its transfer entry also has a
            // submitted settlement source bill.
            HashSet<Object> needAuditPurInBillIds = getNeedDoOperateBillIds(targetRowIds, billIds, allSubmitInvBillIDs,
                    allSubmitPurInBillIDs);
            if (!needAuditPurInBillIds.isEmpty()) {
                List<Object> purInAuditSuccessIds = getSuccessID4Audit(billIds, needAuditPurInBillIds.toArray(),
                        purInEntity, purInBillList);
                // Newly audited purchase-in ids join those already in status C, so later steps
                // treat both alike.
                Collections.addAll(auditPurInBillIDs, purInAuditSuccessIds.toArray(new Long[0]));
            }

            // With no audited purchase-in bill, no settlement source bill can qualify, so the
            // records are saved and returned without auditing the other bills or touching the
            // transfer bills.
            if (auditPurInBillIDs.isEmpty()) {
                updateAndSaveRecord();
                return buildOpResult(oneSettleLogRecords);
            }

            // 采购入库单审核完成，准备审核其他单据
            HashSet<Object> needAuditInvBillIds = getNeedDoOperateBillIds(targetRowIds, billIds, auditPurInBillIDs,
                    allSubmitInvBillIDs);
            // Settlement source bills to audit are submitted ones whose transfer entry has an
            // audited purchase-in bill. Bills already in status C are not in allSubmitInvBillIDs,
            // so they are neither audited again nor passed on to updateTransferBill.
            List<Object> invAuditSuccessIds = new ArrayList<Object>(10);
            if (!CommonUtils.isNull(needAuditInvBillIds)) {
                invAuditSuccessIds = getSuccessID4Audit(billIds, needAuditInvBillIds.toArray(), invInEntity,
                        invBillsList);
            }

            // 更新单据状态，并回写结算记录
            updateAndSaveRecord();
            // 修改单据转换单的数量和状态
            updateTransferBill(invAuditSuccessIds, oneSettleLogRecords);
            // updateTransferBill runs after updateAndSaveRecord because it checks each entry's
            // refreshed settlement source status for C.
            return buildOpResult(oneSettleLogRecords);
        }
        // Reached only when at least one recorded virtual bill id was not found; nothing is
        // submitted or audited in this case.
        return buildHasInvalidBillOpResult(invalidPurInIds, invalidInvIds);
    }

    /**
     * 修改关联转单单据的执行状态和数量
     *
     * @param invAuditSuccessIds 审核成功的虚单id
     * @param oneSettleLogRecords 结算记录
     */
    private void updateTransferBill(List<Object> invAuditSuccessIds,
            Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        // key 为源单分录id
        Map<Long, Map<String, BigDecimal>> qtyMap = new HashMap<Long, Map<String, BigDecimal>>(16);
        // Walks every entry of every record and collects executed quantities only for transfer
        // entries whose settlement source bill was audited in this call.
        Iterator<VMISettleRecordInfo> iterator = oneSettleLogRecords.values().iterator();
        while (iterator.hasNext()) {
            VMISettleRecordInfo record = iterator.next();
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            entryInfos.entrySet().forEach(entry -> {
                VMISettleRecordEntryInfo entryValue = entry.getValue();
                String invBillStatus = entryValue.getInvBillStatus();
                Long invBillId = entryValue.getInvBillId();
                Long srcBillEntryId = entryValue.getSrcBillEntryId();
                // Both the refreshed status C and membership in this call's audit successes are
                // required; a bill that was audited in an earlier attempt fails the second test.
                // qtyMap is keyed by source entry id, so a later entry with the same id overwrites
                // an earlier one.
                if ("C".equals(invBillStatus) && invAuditSuccessIds.contains(invBillId)) {
                    Map<String, BigDecimal> rowQtyMap = new HashMap<String, BigDecimal>(5);
                    rowQtyMap.put("excutedqty", entryValue.getQty());
                    rowQtyMap.put("excutedbaseqty", entryValue.getBaseQty());
                    rowQtyMap.put("excutedauxqty", entryValue.getAuxQty());
                    qtyMap.put(srcBillEntryId, rowQtyMap);
                }
            });
        }
        // The collected source entry ids are marked executed-success with their quantities; if no
        // entry qualified, the key set and map are empty.
        TransferBillHelper.changeTransferBillExcutedStatusAndQty(qtyMap.keySet(),
                VMISettleExcutedStatusEnum.EXCUTEDSUCCESS, qtyMap);
    }

    /**
     * Returns false at once when CommonUtils.isNull reports the record map. Otherwise every entry
     * must carry a nonzero purchase-in id and settlement source id plus both entity names.
     */
    private boolean checkVirBillIsCouple() {
        boolean isCouple = true;
        if (CommonUtils.isNull(oneSettleLogRecords)) {
            return false;
        }
        for (Map.Entry<Long, VMISettleRecordInfo> entry : oneSettleLogRecords.entrySet()) {
            VMISettleRecordInfo recordInfo = entry.getValue();
            if (recordInfo == null) {
                continue;
            }
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }
            for (Map.Entry<Long, VMISettleRecordEntryInfo> rowEntry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo row = rowEntry.getValue();
                if (CommonUtils.isNull(row)) {
                    continue;
                }
                Long purInBillId = row.getPurInBillId();
                Long invBillId = row.getInvBillId();
                String purInBillEntity = row.getPurInBillEntity();
                String invBillEntity = row.getInvBillEntity();
                // A null or zero id, or an empty entity name, on any single entry fails the whole
                // batch. The break leaves only the inner loop, but isCouple stays false from then
                // on.
                if ((purInBillId == null || purInBillId == 0) || StringUtils.isEmpty(purInBillEntity)
                        || (invBillId == null || invBillId == 0) || StringUtils.isEmpty(invBillEntity)) {
                    isCouple = false;
                    break;
                }
            }
        }
        // Every record is marked failed with the same message, including records whose own entries
        // were complete.
        if (!isCouple) {
            for (Map.Entry<Long, VMISettleRecordInfo> entry : oneSettleLogRecords.entrySet()) {
                VMISettleRecordInfo recordInfo = entry.getValue();
                recordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
                recordInfo.addSettledetails(ResManager.loadKDString("缺失结算虚单信息，无法重试结算。", "VMISettleRetryService_9",
                        "scmc-pm-vmi", new Object[0]));
            }
        }
        return isCouple;
    }

    /**
     * 更新单据状态，并回写结算记录
     */
    private void updateAndSaveRecord() {
        //更新结算记录中涉及的虚单状态
        oneSettleLogRecords = VMISettleRecordHelper.updateRecordVirBillStatus(oneSettleLogRecords);
        // 刷新数据后的结算记录的分录信息更新对应的结算结果
        oneSettleLogRecords = updateRecordResult(oneSettleLogRecords);
        // 结算记录回写
        VMISettleRecordHelper.updateVMIRecord(oneSettleLogRecords);
    }

    /**
     * 根据刷新数据后的结算记录的分录信息，更新结算记录的结算结果
     *
     * @param oneSettleLogRecords 需要返写的结算记录
     * @return 返写好的结算记录
     */
    private Map<Long, VMISettleRecordInfo> updateRecordResult(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        if (CommonUtils.isNull(oneSettleLogRecords)) {
            return oneSettleLogRecords;
        }
        for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry : oneSettleLogRecords.entrySet()) {
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            if (CommonUtils.isNull(record)) {
                continue;
            }
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }
            // A record becomes a success only if every entry has both ids nonzero and both bill
            // statuses C. Otherwise its result is left as it was, so a fail set earlier in the run
            // stays. Example: entries (C, C) and (C, B) give success false.
            boolean success = true;
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo recordEntryInfo = entry.getValue();
                Long purInBillId = recordEntryInfo.getPurInBillId();
                Long invBillId = recordEntryInfo.getInvBillId();
                if (purInBillId == null || purInBillId.compareTo(0L) == 0 || invBillId == null
                        || invBillId.compareTo(0L) == 0) {
                    success = false;
                    break;
                }
                String purInBillStatus = recordEntryInfo.getPurInBillStatus();
                String invBillStatus = recordEntryInfo.getInvBillStatus();
                if ("C".equals(purInBillStatus) && "C".equals(invBillStatus)) {
                    continue;
                } else {
                    success = false;
                }
            }
            if (success) {
                // Clearing the details on success drops any failure messages appended earlier in
                // this run for that record.
                record.setSettledetails(null);
                record.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
            }
        }
        return oneSettleLogRecords;
    }

    /**
     * 对暂存的虚拟单据进行提交
     */
    private void doVirtualSubmit(HashSet<Long> saveInvBillIDs, List<DynamicObject> invBillsList,
            HashSet<Long> savePurInBillIDs, List<DynamicObject> purInBillList) {
        // Purchase-in bills are submitted before settlement source bills; the success ids of each
        // go into the matching all-submitted set.
        if (!savePurInBillIDs.isEmpty()) {
            List<Object> submitSuccessPurInBillId =
                    invokeAndGetSuccessIds("submit", purInEntity, new ArrayList<Object>(savePurInBillIDs), billIds, purInBillList);
            Collections.addAll(allSubmitPurInBillIDs, submitSuccessPurInBillId.toArray(new Long[0]));
        }
        if (!saveInvBillIDs.isEmpty()) {
            List<Object> submitSuccessInvBillId = invokeAndGetSuccessIds("submit", invInEntity,
                    new ArrayList<Object>(saveInvBillIDs), billIds, invBillsList);
            Collections.addAll(allSubmitInvBillIDs, submitSuccessInvBillId.toArray(new Long[0]));
        }
    }

    /**
     * Runs the operation through OperateHelper and returns the success primary keys, which can be
     * a partial list when some bills fail.
     */
    private List<Object> invokeAndGetSuccessIds(String opKey, String entity, List<Object> billids,
            Collection<Long> transferBillIds, List<DynamicObject> tarBillList) {
        List<Object> successIds = new ArrayList<Object>(10);
        try {
            OperationResult operationResult = OperateHelper.invokeBillOp(opKey, entity, billids.toArray());
            if (!operationResult.isSuccess()) {
                // The failure messages are joined into one string and added to every record in
                // transferBillIds, not only to the record owning the failed bill. With billIds as
                // the argument, that is the whole batch.
                Map<Long, String> opFialMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);
                String msg = Arrays.toString(opFialMsg.values().toArray());
                for (Long transferBillId : transferBillIds) {
                    VMISettleRecordInfo recordInfo = oneSettleLogRecords.get(transferBillId);
                    recordInfo.addSettledetails(msg);
                    recordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
                }
            }
            // Taken whether or not the operation reported overall success, so bills that did
            // succeed still move on to the audit step.
            successIds = operationResult.getSuccessPkIds();
        } catch (Exception e) {
            // On an exception the returned list stays empty, and every listed record gets the
            // exception text followed by its stack trace and a fail result.
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            VMISettleRecordHelper.addExceptionMsg(oneSettleLogRecords, transferBillIds, exceptionMsg,
                    VMISettleResultEnum.SETTLEFAIL);
        }
        return successIds;
    }

    /**
     * 构造虚拟单据无效数据的操作结果
     *
     * @param invalidPurInIds 无效的采购入库单ids
     * @param invalidInvIds 无效的结算源单ids
     * @return 操作结果
     */
    private OperationResult buildHasInvalidBillOpResult(List<Long> invalidPurInIds, List<Long> invalidInvIds) {
        // The template takes the entity display name as %1$s and the missing id as %2$s, so each
        // invalid id gets its own message.
        String msg = ResManager.loadKDString("%1$s的主键“%2$s”不存在。", "VMISettleRetryService_1", "scmc-pm-vmi",
                new Object[0]);
        Map<Long, String> errorMsg = new HashMap<Long, String>(10);
        if (!CommonUtils.isNull(invalidInvIds)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(invInEntity);
            String billDisplayName = entityType.getDisplayName().toString();
            invalidInvIds.forEach(invalidInvId -> {
                String s = errorMsg.put(invalidInvId, String.format(msg, billDisplayName, invalidInvId));
            });
            // Settlement source messages are applied and the map cleared before purchase-in
            // messages are built, so each helper call sees one entity's messages only.
            VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, errorMsg, VMISettleResultEnum.SETTLEFAIL);
            errorMsg.clear();
        }
        if (!CommonUtils.isNull(invalidPurInIds)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(purInEntity);
            String billDisplayName = entityType.getDisplayName().toString();
            invalidPurInIds.forEach(invalidPurinId -> {
                String s = errorMsg.put(invalidPurinId, String.format(msg, billDisplayName, invalidPurinId));
            });
        }
        // If no purchase-in id was invalid, the map is empty at this point.
        VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, errorMsg, VMISettleResultEnum.SETTLEFAIL);
        // The records are refreshed and written back before the result is built, the same as on
        // the other paths.
        updateAndSaveRecord();
        return buildOpResult(oneSettleLogRecords);
    }

    /**
     * 校验所有的单据id是否存在，并统计出不存在的id
     *
     * @param virtualBIllIds 虚拟单据id
     * @param virtualBillsList 已存在的虚拟单据
     * @return 不存在的虚拟单据的id
     */
    private List<Long> checkIdValid(HashSet<Long> virtualBIllIds, List<DynamicObject> virtualBillsList) {
        // Returns an empty list only when both the expected ids and the loaded bills are empty.
        // Otherwise it returns the expected ids minus the loaded primary keys. Example: ids {1, 2,
        // 3} and loaded bills 1 and 3 give [2].
        if (CommonUtils.isNull(virtualBIllIds) && CommonUtils.isNull(virtualBillsList)) {
            return new ArrayList<Long>(5);
        }
        List<Long> virtualBillIdsDB = new ArrayList<Long>(10);
        List<Long> ids = new ArrayList<Long>(virtualBIllIds);
        // The primary key is cast to Long, so loaded keys must be Long for removeAll to match them
        // against the expected ids.
        virtualBillsList.forEach(bill -> virtualBillIdsDB.add((Long) bill.getPkValue()));
        ids.removeAll(virtualBillIdsDB);
        return ids;
    }

    /**
     * 构造返回的操作结果对象
     *
     * @param oneSettleLogRecords 结算记录
     * @return 操作结果
     */
    private OperationResult buildOpResult(Map<Long, VMISettleRecordInfo> oneSettleLogRecords) {
        // The bill count is the number of records, and the success keys are the record ids whose
        // settle result reports success.
        OperationResult result = new OperationResult();
        int recordSize = oneSettleLogRecords.size();
        result.setBillCount(recordSize);
        String lotNo = null;
        List<Object> successPkIds = new ArrayList<Object>(10);
        for (VMISettleRecordInfo info : oneSettleLogRecords.values()) {
            // The lot number comes from the first record the iteration yields; it is used only in
            // the failure message.
            if (lotNo == null) {
                lotNo = info.getSettleLotNo();
            }
            boolean success = info.isSettleSuccess();
            if (success) {
                successPkIds.add(info.getId());
            }
        }
        result.getSuccessPkIds().addAll(successPkIds);
        // Overall success needs every record to succeed. Example: three records with two successes
        // give success false and one error entry. An empty map gives 0 == 0, so success is true.
        if (successPkIds.size() == recordSize) {
            result.setSuccess(true);
        } else {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setTitle(ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_5", "scmc-pm-vmi",
                    new Object[0]));
            String msg = String.format(
                    ResManager.loadKDString("结算批号“%1$s”重试结算失败，具体信息请查看结算记录。", "VMISettleRetryService_10",
                            "scmc-pm-vmi", new Object[0]),
                    lotNo);
            errorInfo.setMessage(msg);
            errorInfo.setLevel(ErrorLevel.Error);
            result.setSuccess(false);
            result.addErrorInfo(errorInfo);
        }
        return result;
    }


    /**
     * 初始化相关的参数,使用前必须执行该方法
     */
    private void init(List<VMISettleRecordInfo> recordInfoList) {
        // 获取结算配置单key
        String srcBillForm =
                recordInfoList.get(0).getEntryInfos().entrySet().iterator().next().getValue().getSrcBillForm();
        // The source bill form of the first entry decides both virtual entities for the whole
        // batch. Records built from another form would still be handled with these two entities.
        VMISettleModelInfo vmiSettleModelInfo = VMISettleModelHelper.getVMISettleModelInfo(srcBillForm);
        invInEntity = vmiSettleModelInfo.getVMISettleSrcBillEntity();
        purInEntity = vmiSettleModelInfo.getPurInBillEntity();
        // billIds is the key-set view of the map held at this point. It keeps viewing that map
        // even after updateAndSaveRecord reassigns the field.
        billIds = oneSettleLogRecords.keySet();
        // Gathers the source entry id of every entry. Together with billIds, these ids are used to
        // load the push links from the transfer-bill entries to their targets.
        billEntryIds = new HashSet<Long>(10);
        for (VMISettleRecordInfo info : recordInfoList) {
            Map<Long, VMISettleRecordEntryInfo> entryInfos = info.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }
            for (Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo row = entry.getValue();
                Long srcBillEntryId = row.getSrcBillEntryId();
                billEntryIds.add(srcBillEntryId);
            }
        }
    }

    /**
     * 根据转单分录的下推关系，找出其他虚单已满足条件的转单分录所对应的当前虚单
     *
     * @param targetRowIds 目标单的详细信息
     * @param transferBillIds 转单单据id
     * @param otherBillIds 其他（非currentBillIds）已满足条件的虚单id
     * @param currentBillIds 当前待操作的虚单id
     * @return 本次需要操作的单据id
     */
    private HashSet<Object> getNeedDoOperateBillIds(List<BFRow> targetRowIds, Collection<Long> transferBillIds,
            HashSet<Long> otherBillIds, HashSet<Long> currentBillIds) {
        // Works in two passes over the links. The first pass collects the transfer entries whose
        // target lies in otherBillIds, and the second returns targets in currentBillIds reached
        // from those entries. Example: entry 100 links to 7 and 8, entry 101 links to 9, other {7}
        // and current {8, 9} give {8}.
        if (CommonUtils.isNull(currentBillIds)) {
            return new HashSet<Object>(10);
        }
        HashSet<Object> needDoOpBillIds = new HashSet<Object>(10);
        List<Long> otherSuccessTranserEntryId = new ArrayList<Long>(10);
        for (BFRow bfRow : targetRowIds) {
            BFRowId sId = bfRow.getSId();
            BFRowId id = bfRow.getId();
            Long sBillId = sId.getBillId();
            Long tBillId = id.getBillId();
            if (transferBillIds.contains(sBillId) && otherBillIds.contains(tBillId)) {
                otherSuccessTranserEntryId.add(sId.getEntryId());
            }
        }
        for (BFRow bfRow : targetRowIds) {
            BFRowId sId = bfRow.getSId();
            BFRowId id = bfRow.getId();
            Long sEntryId = sId.getEntryId();
            Long tBillId = id.getBillId();
            if (otherSuccessTranserEntryId.contains(sEntryId) && currentBillIds.contains(tBillId)) {
                needDoOpBillIds.add(tBillId);
            }
        }
        return needDoOpBillIds;
    }

    /**
     * 执行审核，获取所有成功执行审核的单据id
     *
     * @param transferBillIds 转单单据id
     * @return 所有审核成功的单据id
     */
    private List<Object> getSuccessID4Audit(Collection<Long> transferBillIds, Object[] tarBillIds, String tarEntity,
            List<DynamicObject> tarBillList) {
        // Calls the platform audit directly with OperateHelper's option. Unlike the submit path,
        // failure messages are mapped per target bill and attached through addTargetBillOpFailMsg.
        List<Object> successIds = new ArrayList<Object>(10);
        try {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", tarEntity, tarBillIds,
                    OperateHelper.getOperateOption());
            if (!auditResult.isSuccess()) {
                Map<Long, String> opFialMsg = OperateHelper.handleFailInfo("audit", auditResult, tarBillList);
                VMISettleRecordHelper.addTargetBillOpFailMsg(oneSettleLogRecords, opFialMsg,
                        VMISettleResultEnum.SETTLEFAIL);
            }
            // Success keys are returned even when the overall audit failed, so partially audited
            // batches still advance.
            successIds = auditResult.getSuccessPkIds();
            return successIds;
        } catch (Exception e) {
            // An exception leaves the list empty and marks every listed record failed with the
            // exception text and stack trace.
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            VMISettleRecordHelper.addExceptionMsg(oneSettleLogRecords, transferBillIds, exceptionMsg,
                    VMISettleResultEnum.SETTLEFAIL);
            return successIds;
        }
    }

    /**
     * Maps each billstatus value to the primary keys of the bills in that status. An empty list
     * yields an empty map, so the caller's status lookups return null and it falls back to empty
     * sets.
     */
    private Map<String, HashSet<Long>> groupByBillStatus(List<DynamicObject> billList) {
        if (CommonUtils.isNull(billList)) {
            return new HashMap<String, HashSet<Long>>(5);
        }
        Map<String, HashSet<Long>> result = new HashMap<String, HashSet<Long>>(10);
        for (DynamicObject bill : billList) {
            String billstatus = bill.getString("billstatus");
            // This local billIds shadows the field of the same name; it holds only the keys for
            // one status.
            HashSet<Long> billIds = result.get(billstatus);
            if (billIds == null) {
                billIds = new HashSet<Long>(10);
            }
            billIds.add((Long) bill.getPkValue());
            result.put(billstatus, billIds);
        }
        return result;
    }

}
