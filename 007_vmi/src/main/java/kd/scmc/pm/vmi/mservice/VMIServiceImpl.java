/*
 * Checks, creates and removes VMI transfer bills for VMI settlement source bills, and also runs a
 * deprecated real-time settlement over transfer bills. checkGenerateTransferBill finds the
 * conversion rule in the source entity's VMI settle model. generateTransferBill pushes the source
 * bills through that rule, then saves, submits and audits the new transfer bills.
 * checkDeleteTransferBill follows downstream links to transfer bills, rejects settled ones,
 * rejects ones with further downstream bills, and locks the rest. deleteTransferBill reverses and
 * deletes the given transfer bills. Each public method returns a fresh map whose "success" key
 * tells the caller whether to read "message" or the payload keys.
 */
package kd.scmc.pm.vmi.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.OperateExecuteHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import kd.scmc.pm.vmi.mservice.api.VMIService;

/**
 * Holds no state beyond static constants. Each call builds its own result map, so calls do not
 * share data through this class.
 */
public class VMIServiceImpl implements VMIService {

    /**
     * Holds step-by-step diagnostic messages, while trackLog brackets each public call with its
     * serialized input and output.
     */
    private final static Log log = LogFactory.getLog(VMIServiceImpl.class);
    private final static TrackLogService trackLog = new TrackLogService(VMIServiceImpl.class, "vmi");

    /**
     * Entity key of the transfer bill. It is the push target, the query and load source, and the
     * target of every bill operation here.
     */
    private final static String VMITransferBillEntity = "pm_transferbill";

    /**
     * 检查是否可以生成物权转移
     * 
     * @param VMISettleSrcBillEntity- vmi结算源单标识
     * @param ids- 源单单据id
     * @return 是否能生成物权转移，一些业务参数.
     * 
     *         <pre>
     * 
     *      返回参数：能生成物权转移返回success：true和checkparam（含转换规则ruleid），不能生成物权转移返回success：false和message（提示信息）
     * 
     *         </pre>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> checkGenerateTransferBill(String VMISettleSrcBillEntity, List<Long> ids) {
        // Opens the track record for this call; most return paths below close it with endInfo and
        // the serialized result map.
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids));
        Map<String, Object> map = new HashMap<>(4);
        // Null or empty ids and a blank entity key get the same localized parameter message used
        // by every public method in this class.
        if (ids == null || StringUtils.isBlank(VMISettleSrcBillEntity) || ids.isEmpty()) {
            log.info("微服务参数不能为空");
            map.put("success", Boolean.FALSE);
            map.put("message", ResManager.loadKDString("请填写“微服务参数”。", "VMIServiceImpl_7", "scmc-pm-vmi", new Object[0]));
            trackLog.endInfo(serialization(map));
            return map;
        }

        // A null model means the source entity has no VMI settle model, so no conversion rule can
        // be found.
        VMISettleModelInfo vmiSettleModelInfo = VMISettleModelHelper.getVMISettleModelInfo(VMISettleSrcBillEntity);
        if (vmiSettleModelInfo == null) {
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("VMI结算源单", "VMIServiceImpl_12", "scmc-pm-vmi")).append('[')
                .append(VMISettleSrcBillEntity).append(']')
                .append(ResManager.loadKDString("未配置VMI结算模型。", "VMIServiceImpl_13", "scmc-pm-vmi"));
            String msg = message.toString();
            log.info(msg);
            map.put("success", Boolean.FALSE);
            map.put("message", msg);
            trackLog.endInfo(serialization(map));
            return map;
        }

        // The rule id is not checked here, so a model without a rule still returns success with a
        // null "ruleid"; generateTransferBill then rejects it with the not-configured message.
        String ruleID = vmiSettleModelInfo.getToTransferBillRuleID();
        Map<String, Object> checkParam = new HashMap<>(4);
        // generateTransferBill reads the "ruleid" key, so the key name must match on both sides.
        checkParam.put("ruleid", ruleID);
        map.put("success", Boolean.TRUE);
        map.put("checkparam", checkParam);
        trackLog.endInfo(serialization(map));
        return map;
    }

    /**
     * 根据源单单据id 拼单生成物权转移
     * 
     * @param VMISettleSrcBillEntity- vmi结算源单标识
     * @param ids- 源单单据id
     * @param checkParam- 其他参数：转换规则
     * @return 是否生成物权转移成功、部分成功部分失败理由。
     * 
     *         <pre>
     * 
     *      返回参数：生成物权转移成功返回success：true，失败返回 success：false和message（提示信息）
     * 
     *         </pre>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> generateTransferBill(String VMISettleSrcBillEntity, List<Long> ids,
        Map<String, Object> checkParam) {
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids) + serialization(checkParam));

        Map<String, Object> map = new HashMap<>(4);
        if (ids == null || StringUtils.isBlank(VMISettleSrcBillEntity) || ids.isEmpty()) {
            log.info("微服务参数不能为空");
            map.put("success", Boolean.FALSE);
            map.put("message", ResManager.loadKDString("请填写“微服务参数”。", "VMIServiceImpl_7", "scmc-pm-vmi", new Object[0]));
            trackLog.endInfo(serialization(map));
            return map;
        }

        // With no checkParam from the caller, the check is run again here. Any result that is not
        // a Boolean success carrying a "checkparam" map is returned unchanged, so the caller sees
        // the check's own message.
        if (checkParam == null || checkParam.isEmpty()) {
            Map<String, Object> temp = this.checkGenerateTransferBill(VMISettleSrcBillEntity, ids);
            if (temp == null || temp.isEmpty() || !(temp.get("success") instanceof Boolean)
                || !(Boolean)temp.get("success") || !(temp.get("checkparam") instanceof Map)) {
                return temp;
            }
            checkParam = (Map<String, Object>)temp.get("checkparam");
        }

        // Catches a check result whose rule id is null, for example a settle model that exists but
        // has no transfer-bill rule.
        if (checkParam == null || checkParam.get("ruleid") == null) {
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("VMI结算源单", "VMIServiceImpl_12", "scmc-pm-vmi")).append('[')
                .append(VMISettleSrcBillEntity).append(']')
                .append(ResManager.loadKDString("未配置VMI结算模型。", "VMIServiceImpl_13", "scmc-pm-vmi"));
            map.put("success", Boolean.FALSE);
            map.put("message", message.toString());
            trackLog.endInfo(serialization(map));
            return map;
        }

        String ruleId = (String)checkParam.get("ruleid");
        // Builds the source entity, target entity and rule settings; the selected rows are added
        // below.
        PushArgs pushArgs = this.getPushArgs(VMISettleSrcBillEntity, ruleId);

        int size = ids.size();
        List<DynamicObject> targetBills = new ArrayList<>(size);
        List<ListSelectedRow> sourceEntryRows = new ArrayList<>(size);
        ListSelectedRow row;
        // Each row carries only the source bill's primary key and no entry id, so the whole source
        // bill is selected for the push.
        for (Long id : ids) {
            row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            sourceEntryRows.add(row);
        }
        pushArgs.setSelectedRows(sourceEntryRows);

        // All ids go through one push call, so one conversion covers every selected source bill.
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(VMITransferBillEntity);
            // Fills in referenced base data on the loaded target objects, so they are complete
            // before they are saved.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
                }
            };
            // Loads the converted transfer bills as full data objects of the transfer bill's
            // entity type.
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            if (targetData != null && targetData.size() > 0) {
                targetBills.addAll(targetData);
            }
            log.info("源单单据(" + VMISettleSrcBillEntity + ")下推目标单据(" + VMITransferBillEntity + ")成功");
        } else {
            // When the push fails, targetBills stays empty, so the save, submit and audit chain
            // below is skipped and this message is returned.
            String message =
                String.format(ResManager.loadKDString("源单据“%1$s”下推目标单据“%2$s”失败：%3$s。", "VMIServiceImpl_0", "scmc-pm-vmi"),
                    VMISettleSrcBillEntity, VMITransferBillEntity, result.getMessage());
            map.put("success", Boolean.FALSE);
            map.put("message", message);
        }

        // Runs save, then submit, then audit. Each step gets only the primary keys the step before
        // it reported as successful, and every step is given the same trailing TRUE flag.
        if (targetBills != null && targetBills.size() > 0) {
            log.info("目标单据(" + VMITransferBillEntity + ")下推成功：");
            ReturnResultInfo executeSave = OperateExecuteHelper.executeSave4Rollback(VMITransferBillEntity,
                targetBills.toArray(new DynamicObject[0]), null, Boolean.TRUE);
            // The chain goes on only when save reports success with a non-null success list; a
            // failing result with a message takes the else branch at the end.
            if (executeSave != null && executeSave.isSuccess() && executeSave.getSuccessList() != null) {
                List<Object> saveSuccessPkIds = executeSave.getSuccessList();
                log.info("目标单据(" + VMITransferBillEntity + ")保存成功：");
                ReturnResultInfo executeSubmit = OperateExecuteHelper.executeSubmit4Rollback(VMITransferBillEntity,
                    saveSuccessPkIds.toArray(), null, Boolean.TRUE);
                if (executeSubmit != null && executeSubmit.isSuccess() && executeSubmit.getSuccessList() != null) {
                    List<Object> submitSuccessPkIds = executeSubmit.getSuccessList();
                    log.info("目标单据(" + VMITransferBillEntity + ")提交成功：");
                    ReturnResultInfo executeAudit = OperateExecuteHelper.executeAudit4Rollback(VMITransferBillEntity,
                        submitSuccessPkIds.toArray(), null, Boolean.TRUE);
                    if (executeAudit != null && executeAudit.isSuccess() && executeAudit.getSuccessList() != null) {
                        List<Object> auditSuccessPkIds = executeAudit.getSuccessList();
                        log.info("目标单据(" + VMITransferBillEntity + ")审核成功：");
                        // On full success the audited transfer bill ids are returned as
                        // "successlist".
                        map.put("success", Boolean.TRUE);
                        map.put("successlist", auditSuccessPkIds);
                    } else if (executeAudit != null) {
                        String message = String
                            .format(ResManager.loadKDString("生成下游物权转移单异常：%1$s。", "VMIServiceImpl_17", "scmc-pm-vmi"), executeAudit.getMessage());
                        log.error("目标单据(" + VMITransferBillEntity + ")审核异常：");
                        trackLog.info("audit failer:"
                            + String.format(ResManager.loadKDString("目标单据“%1$s”审核异常：%2$s。", "VMIServiceImpl_3", "scmc-pm-vmi"),
                                VMITransferBillEntity, message));
                        map.put("success", Boolean.FALSE);
                        map.put("message", message);
                    }
                } else if (executeSubmit != null) {
                    String message = String
                        .format(ResManager.loadKDString("生成下游物权转移单异常：%1$s。", "VMIServiceImpl_17", "scmc-pm-vmi"), executeSubmit.getMessage());
                    log.error("目标单据(" + VMITransferBillEntity + ")提交异常：");
                    trackLog.info("submit failer:"
                        + String.format(ResManager.loadKDString("目标单据“%1$s”提交异常：%2$s。", "VMIServiceImpl_5", "scmc-pm-vmi"),
                            VMITransferBillEntity, message));
                    map.put("success", Boolean.FALSE);
                    map.put("message", message);
                }
            } else if (executeSave != null) {
                String message =
                    String.format(ResManager.loadKDString("生成下游物权转移单异常：%1$s。", "VMIServiceImpl_17", "scmc-pm-vmi"), executeSave.getMessage());
                log.error("目标单据(" + VMITransferBillEntity + ")保存异常：");
                trackLog.info("save failer:"
                    + String.format(ResManager.loadKDString("目标单据“%1$s”保存失败：%2$s。", "VMIServiceImpl_18", "scmc-pm-vmi"),
                        VMITransferBillEntity, message));
                map.put("success", Boolean.FALSE);
                map.put("message", message);
            }
        }
        // Reached on every path after the push, so the track record closes with the final map.
        trackLog.endInfo(serialization(map));
        return map;
    }

    /**
     * 检查是否可以删除物权转移
     * 
     * @param VMISettleSrcBillEntity- VMI结算源单标识
     * @param ids- VMI结算源单单据id
     * @return 无下游物权转移单时返回success：true和successids；否则返回success：true、errormsg（源单单据id和提示语）、
     *         billmapping（源单单据id和物权转移单id的映射）和mutexedids（已加互斥锁的物权转移单id）；参数为空时返回success：false和message
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> checkDeleteTransferBill(String VMISettleSrcBillEntity, List<Long> ids) {
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids));
        log.info("微服务参数为: " + VMISettleSrcBillEntity + serialization(ids));
        Map<String, Object> result = new HashMap<>(4);
        if (ids == null || StringUtils.isBlank(VMISettleSrcBillEntity) || ids.isEmpty()) {
            log.info("微服务参数不能为空");
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("请填写“微服务参数”。", "VMIServiceImpl_7", "scmc-pm-vmi", new Object[0]));
            trackLog.endInfo(serialization(result));
            return result;
        }

        // Returns, per source bill id, the downstream link rows; these may point to entities other
        // than the transfer bill.
        Map<Long, List<BFRow>> dirtTargetBills =
            BFTrackerServiceHelper.findDirtTargetBills(VMISettleSrcBillEntity, ids.toArray(new Long[0]));
        log.info("实单查询下游物权转移单的信息为：" + SerializationUtils.toJsonString(dirtTargetBills));
        // With no links at all, every given id can be removed directly; this early exit returns
        // without closing the track record.
        if (dirtTargetBills == null || dirtTargetBills.isEmpty()) {
            result.put("success", Boolean.TRUE);
            result.put("message", "");
            result.put("successids", ids);
            log.info("当前单据无下游单据：" + serialization(result));
            return result;
        }

        // Collects source ids that have no downstream transfer bill. These ids can be processed at
        // once.
        List<Long> successIds = new ArrayList<>(10);
        // 单据id和下游物权转移单id映射，存在下游物权转移单
        Map<Long, Set<Long>> srcBillAndTransferBillIdMap = getSrcBillAndTransferBillMap(dirtTargetBills);
        // Example: ids [1, 2, 3] where the map has keys 2 and 3 gives successIds [1].
        ids.forEach(id -> {
            if (!srcBillAndTransferBillIdMap.containsKey(id)) {
                successIds.add(id);
            }
        });

        // Flattened into a list. A transfer bill linked from two source bills appears twice, and
        // the later removeAll calls drop every copy.
        List<Long> transferBillIds = new ArrayList<>(10);
        srcBillAndTransferBillIdMap.values().forEach(billids -> {
            if (billids != null && !billids.isEmpty()) {
                transferBillIds.addAll(billids);
            }
        });

        // The map only stores non-empty sets, so this branch runs when links exist but none of
        // them reach the transfer bill table.
        if (transferBillIds.isEmpty()) {
            // 没有下游单据，都可以删除，直接返回
            result.put("success", Boolean.TRUE);
            result.put("message", "");
            result.put("successids", ids);
            log.info("当前单据无下游单据：" + serialization(result));
            return result;
        }

        QFilter filter = new QFilter("id", "in", transferBillIds);
        // 物权转移单提示语
        Map<Long, String> settledTransferBillIdAndMsg = new HashMap<>(10);
        // 物权转移单id和编号映射
        Map<Long, String> idAndBillNoMap = new HashMap<>(10);
        // The query returns one row per transfer bill entry, so a bill with several entries is
        // seen several times. Its message is set by the last entry whose status is not "A".
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), VMITransferBillEntity, "id,billno,"
                + "billentry.settlestatus,billentry.srcbillid,billentry.srcbillnumber", new QFilter[] {filter}, null)) {
            for (Row row : dataSet) {
                String settleStatus = row.getString("billentry.settlestatus");
                long id = row.getLong("id");
                String billno = row.getString("billno");
                idAndBillNoMap.put(id, billno);
                // Only entries with status "A" pass; any other value, including null, records a
                // message for that transfer bill.
                if ("A".equals(settleStatus)) {
                    continue;
                }

                StringBuilder message = new StringBuilder();
                message.append(ResManager.loadKDString("单据", "VMIServiceImpl_8", "scmc-pm-vmi")).append('[')
                    .append(row.getString("billentry.srcbillnumber")).append(']')
                    .append(ResManager.loadKDString("下游单据物权转移单", "VMIServiceImpl_9", "scmc-pm-vmi")).append('[').append(billno)
                    .append(']').append(ResManager.loadKDString("已经发生VMI结算。", "VMIServiceImpl_10", "scmc-pm-vmi"));
                message.append("，");
                message.append(ResManager.loadKDString("不能反审核", "VMIServiceImpl_11", "scmc-pm-vmi")).append('\n');

                settledTransferBillIdAndMsg.put(id, message.toString());

            }
            log.info("查询物权转移单结算状态的提示语为：" + settledTransferBillIdAndMsg.size());
        }

        // Bills already flagged as settled are dropped before the next checks, so each bill gets
        // at most one kind of rejection. The HashSet wrapper makes removeAll cheap.
        transferBillIds.removeAll(new HashSet<>(settledTransferBillIdAndMsg.keySet()));
        // 查询是否有虚单BF，有的话不让反审核
        Map<Long, String> hasVirBillTransferBillIds = this.getHasVirBillTranBillIds(transferBillIds);
        log.info("查询物权转移单下游虚单的提示语为：" + hasVirBillTransferBillIds.size());
        transferBillIds.removeAll(new HashSet<>(hasVirBillTransferBillIds.keySet()));

        // Locks are taken only on bills that passed both checks. Locked ids remain in
        // transferBillIds and are returned as "mutexedids".
        Map<Long, String> addMutexFailMsg = this.addMutex(transferBillIds, idAndBillNoMap);
        log.info("查询物权转移单下游虚单的提示语为：" + addMutexFailMsg.size());
        transferBillIds.removeAll(addMutexFailMsg.keySet());

        // Maps each transfer-bill message back to its source bill and builds the final payload.
        result = this.buildResult(successIds, srcBillAndTransferBillIdMap, settledTransferBillIdAndMsg,
            hasVirBillTransferBillIds, addMutexFailMsg, transferBillIds);
        trackLog.endInfo(serialization(result));
        return result;
    }

    /**
     * Builds an id-to-bill-number map for the candidates only, asks VMIMutexHelper for locks, and
     * gives a busy message to every candidate missing from the returned locked set.
     */
    private Map<Long, String> addMutex(List<Long> transferBillIds, Map<Long, String> query) {
        Map<Long, String> result = new HashMap<>(10);
        if (transferBillIds == null || transferBillIds.isEmpty()) {
            return result;
        }
        Map<Long, String> billIdAndBillNoMap = new HashMap<>(10);
        // The bill numbers come from the query map filled during the settlement-status scan, so
        // the message shows the bill's number.
        query.entrySet().forEach(row -> {
            long id = row.getKey();
            if (transferBillIds.contains(id)) {
                billIdAndBillNoMap.put(id, row.getValue());
            }
        });

        // 加VMI操作的互斥锁
        Set<Long> addDoVMIOPMutex = VMIMutexHelper.addDoVMIOPMutex(billIdAndBillNoMap);
        for (Long id : transferBillIds) {
            if (!addDoVMIOPMutex.contains(id)) {
                result.put(id,
                    String.format(
                        ResManager.loadKDString("单据编号为 %1$s 的物权转移单正在执行VMI操作，请稍后再试。", "VMIServiceImpl_19", "scmc-pm-vmi"),
                        billIdAndBillNoMap.get(id)));
            }
        }
        return result;
    }

    /**
     * 组装返回结果
     * 
     * @param successIds 可以删除物权转移单的源单单据id
     * @param srcBillAndTransferBillIdMap 源单单据和下游物权转移单id映射，存在下游物权转移单
     * @param settledTransferBillIdAndMsg 已结算下游物权转移单id和提示语
     * @param hasVirBillTransferBillIds 下游虚单物权转移单id和提示语映射
     * @param addMutexFailMsg 加锁失败物权转移单id和提示语映射
     * @param transferBillIds 可以删除物权转移单id，需加互斥锁或已加互斥锁
     * @return 错误信息和基础单据与物权转移单id映射
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> buildResult(List<Long> successIds, Map<Long, Set<Long>> srcBillAndTransferBillIdMap,
        Map<Long, String> settledTransferBillIdAndMsg, Map<Long, String> hasVirBillTransferBillIds,
        Map<Long, String> addMutexFailMsg, List<Long> transferBillIds) {
        // The payload always has success TRUE. Rejections are reported per source bill through
        // "errormsg", not through the success flag.
        Map<String, Object> result = new HashMap<>(4);
        Map<Long, String> errorMsg = new HashMap<>(10);
        // The three passes share one map, and a later pass overwrites an earlier message for the
        // same source id. For example, a settled message is replaced by a lock-failure message.
        errorMsg = addSettledErrorMsg(errorMsg, srcBillAndTransferBillIdMap, settledTransferBillIdAndMsg);
        errorMsg = addSettledErrorMsg(errorMsg, srcBillAndTransferBillIdMap, hasVirBillTransferBillIds);
        errorMsg = addSettledErrorMsg(errorMsg, srcBillAndTransferBillIdMap, addMutexFailMsg);
        // Removes every source id that has a message from billmapping. The source ids that remain
        // join successIds as removable.
        srcBillAndTransferBillIdMap.keySet().removeAll(errorMsg.keySet());
        // 当物权转移单带有错误提示语的时候，不应删除
        successIds.addAll(srcBillAndTransferBillIdMap.keySet());
        // "mutexedids" can include a bill whose source id is in errormsg. For example, source 5
        // links to 10 (settled) and 11 (locked): 5 is reported with an error, while 11 stays
        // locked in mutexedids.
        result.put("success", Boolean.TRUE);
        result.put("errormsg", errorMsg);
        result.put("billmapping", srcBillAndTransferBillIdMap);
        result.put("mutexedids", transferBillIds);
        return result;
    }

    /**
     * 将物权转移单的提示语对应到其源单单据
     * 
     * @param errorMsg 源单单据id和提示语
     * @param srcBillAndTransferBillIdMap 源单单据和物权转移单id的映射
     * @param checkTransferResult 物权转移单id和提示语
     * @return 错误信息
     */
    private Map<Long, String> addSettledErrorMsg(Map<Long, String> errorMsg,
        Map<Long, Set<Long>> srcBillAndTransferBillIdMap, Map<Long, String> checkTransferResult) {
        // For each source bill, the first linked transfer bill in set order that has a non-blank
        // message supplies it, and the loop stops there.
        if (checkTransferResult == null || checkTransferResult.isEmpty()) {
            return errorMsg;
        }

        for (Map.Entry<Long, Set<Long>> entry : srcBillAndTransferBillIdMap.entrySet()) {
            Long srcBillId = entry.getKey();
            Set<Long> transferBillIds = entry.getValue();
            if (srcBillId == null || transferBillIds == null || transferBillIds.isEmpty()) {
                continue;
            }
            for (Long transferBIllId : transferBillIds) {
                String msg = checkTransferResult.get(transferBIllId);
                if (StringUtils.isNotBlank(msg)) {
                    errorMsg.put(srcBillId, msg);
                    break;
                }
            }
        }

        return errorMsg;
    }

    /**
     * 查询虚单
     * 
     * @param transferBillIds 物权转移单id
     * @return 存在虚单的物权转移单和提示语
     */
    private Map<Long, String> getHasVirBillTranBillIds(List<Long> transferBillIds) {// 查询下有没有发生过虚单，有的话不让反审核
        // Flags a transfer bill when it has any non-empty downstream link rows, whatever entity
        // those rows belong to. Every flagged bill gets the same fixed message.
        Map<Long, String> result = new HashMap<>(10);
        if (transferBillIds == null || transferBillIds.isEmpty()) {
            return result;
        }

        // 查询下有没有发生过虚单，有的话不让反审核
        Map<Long, List<BFRow>> virBillBFMap =
            BFTrackerServiceHelper.findDirtTargetBills(VMITransferBillEntity, transferBillIds.toArray(new Long[0]));
        log.info("物查询物权转移单下游虚单的链路关系为：" + SerializationUtils.toJsonString(virBillBFMap));
        if (virBillBFMap == null || virBillBFMap.isEmpty()) {
            // Returns an empty map just as result would be at this point.
            return new HashMap<>(10);
        }

        for (Map.Entry<Long, List<BFRow>> entry : virBillBFMap.entrySet()) {
            List<BFRow> value = entry.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            result.put(entry.getKey(),
                ResManager.loadKDString("当前单据存在已经发生业务的下游单据物权转移单，不能反审核。", "VMIServiceImpl_20", "scmc-pm-vmi"));
        }

        return result;
    }

    /**
     * 获取源单单据和物权转移单id的映射
     * 
     * @param dirtTargetBills 下游单据BF
     * @return 源单单据和物权转移单id的映射
     */
    private Map<Long, Set<Long>> getSrcBillAndTransferBillMap(Map<Long, List<BFRow>> dirtTargetBills) {
        // 源单单据和物权转移单id的映射
        Map<Long, Set<Long>> srcBillAndTransferBillIdMap = new HashMap<>(10);

        // The table id comes from conversion metadata and is compared with each link row's main
        // table id to find rows for transfer bills.
        TableDefine transferBillTableDef = ConvertMetaServiceHelper.loadMainTableDefine(VMITransferBillEntity);
        Long transferBillTableId = transferBillTableDef.getTableId();

        for (Map.Entry<Long, List<BFRow>> entry : dirtTargetBills.entrySet()) {
            Long srcBillId = entry.getKey();
            List<BFRow> bfRows = entry.getValue();
            if (bfRows == null || bfRows.isEmpty()) {
                continue;
            }
            // The set is created only when the first matching row is found, so source bills linked
            // only to other entities get no key at all.
            Set<Long> billIds = null;
            for (BFRow row : bfRows) {
                BFRowId id = row.getId();
                Long mainTableId = id.getMainTableId();
                if (transferBillTableId == null || mainTableId == null || !transferBillTableId.equals(mainTableId)) {
                    continue;
                }
                if (billIds == null) {
                    billIds = new HashSet<>(2);
                }
                // The bill id of the matching row is the transfer bill's id; a set removes
                // duplicates that come from several entry links.
                billIds.add(id.getBillId());
            }
            if (billIds != null) {
                srcBillAndTransferBillIdMap.put(srcBillId, billIds);
            }
        }

        return srcBillAndTransferBillIdMap;
    }

    /**
     * 删除物权转移
     * 
     * @param VMISettleSrcBillEntity- VMI结算源单标识
     * @param ids- 源单单据id
     * @param needDeleteBillIds- 需要删除的物权转移单的id
     * @return 物权是否删除成功，删除失败的原因。
     * 
     *         <pre>
     * 
     *      返回参数：删除物权转移成功返回success:true,删除物权转移单失败 success:false和message（提示信息）
     * 
     *         </pre>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deleteTransferBill(String VMISettleSrcBillEntity, List<Long> ids,
        List<Long> needDeleteBillIds) {
        trackLog
            .startInfo(VMISettleSrcBillEntity + serialization(ids) + serialization(needDeleteBillIds));
        log.info(VMISettleSrcBillEntity + serialization(ids) + serialization(needDeleteBillIds));
        Map<String, Object> result = new HashMap<>(4);
        // needDeleteBillIds must be non-empty as well. ids is checked and logged, but the removal
        // below works from needDeleteBillIds alone.
        if (ids == null || StringUtils.isBlank(VMISettleSrcBillEntity) || ids.isEmpty() || needDeleteBillIds == null
            || needDeleteBillIds.isEmpty()) {
            log.info("微服务参数不能为空");
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("请填写“微服务参数”。", "VMIServiceImpl_7", "scmc-pm-vmi", new Object[0]));
            trackLog.endInfo(serialization(result));
            return result;
        }

        // Loads only the requested transfer bills; ids that match no bill are skipped without a
        // message.
        DynamicObject[] query = BusinessDataServiceHelper.load(VMITransferBillEntity, "id,billstatus,billno",
            new QFilter[] {new QFilter("id", "in", needDeleteBillIds)});
        List<Object> auditBillIds = new ArrayList<>(10);
        List<Object> submitBillIds = new ArrayList<>(10);
        List<Object> saveBillIds = new ArrayList<>(10);
        // Sorts bills into buckets by status "A", "B" or "C". Any other status falls into no
        // bucket, and that bill is left untouched.
        for (DynamicObject bill : query) {
            String billstatus = bill.getString("billstatus");
            long id = bill.getLong("id");
            if ("A".equals(billstatus)) {
                saveBillIds.add(id);
            }

            if ("B".equals(billstatus)) {
                submitBillIds.add(id);
            }

            if ("C".equals(billstatus)) {
                auditBillIds.add(id);
            }
        }

        StringBuilder errorMsg = new StringBuilder();
        // Reversal runs first and its succeeded ids join the delete list, so one delete call
        // covers all. Example: 1 is "A", 2 is "B", 3 is "C": unaudit [3] gives [1,3], unsubmit [2]
        // gives [1,3,2], and all three are deleted.
        saveBillIds.addAll(this.excuteOp("unaudit", auditBillIds, errorMsg, query));
        saveBillIds.addAll(this.excuteOp("unsubmit", submitBillIds, errorMsg, query));
        // Only the error messages of the delete are used; the returned success ids are not needed.
        this.excuteOp("delete", saveBillIds, errorMsg, query);

        // Any collected message makes the whole call fail, even when some bills were removed.
        if (StringUtils.isNotBlank(errorMsg.toString())) {
            result.put("success", Boolean.FALSE);
            result.put("message", errorMsg.toString());
            trackLog.endInfo(serialization(result));
            return result;
        }

        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * 执行单据操作
     * 
     * @param op 操作状态
     * @param billids 单据id
     * @param errorMsg 错误信息
     * @param query 单据集合
     * @return 成功id
     */
    @SuppressWarnings("unchecked")
    private List<Object> excuteOp(String op, List<Object> billids, StringBuilder errorMsg, DynamicObject[] query) {
        // An empty id list returns an empty list without calling the operation.
        if (billids.isEmpty()) {
            return new ArrayList<>(10);
        }
        // Runs the named bill operation on all ids in one call; partial success is possible.
        OperationResult deleteResult = OperateHelper.invokeBillOp(op, VMITransferBillEntity, billids.toArray());
        if (!deleteResult.isSuccess()) {
            // Per-bill failure messages are resolved against the loaded bills and appended to the
            // shared builder.
            Map<Long, String> errorMsgMapping = OperateHelper.handleFailInfo("unaudit", deleteResult,
                new ArrayList<>(Arrays.asList(query)));
            if (errorMsgMapping != null && !errorMsgMapping.isEmpty()) {
                for (String msg : errorMsgMapping.values()) {
                    this.addErrMsg(errorMsg, msg);
                }
            }

        }
        // Returns the ids that succeeded even when others failed, so the caller can keep
        // processing them.
        return deleteResult.getSuccessPkIds();
    }

    /**
     * Appends only while the builder is shorter than 2000 characters. The message that crosses
     * that length is kept in full, and later ones are dropped. Callers here always pass a non-null
     * builder.
     */
    private StringBuilder addErrMsg(StringBuilder sb, String msg) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        if (sb.length() < 2000) {
            sb.append(msg);
        }
        return sb;
    }

    @Deprecated
    @Override
    public void AsyncExecuteVMISettle(List<Long> ids) {
        trackLog.startInfo(serialization(ids));
        if (ids == null || ids.isEmpty()) {
            return;
        }
        this.VMISettle(ids);
    }

    /**
     * Loads transfer bills, keeps those whose purchase org is set to real-time settlement, and
     * passes their entry-to-bill map to VMISettleService. On failure it notifies the current user
     * with the failed bill numbers.
     */
    private void VMISettle(List<Long> ids) {
        QFilter[] qFilter = {new QFilter("id", "in", ids)};
        DynamicObject[] bills =
            BusinessDataServiceHelper.load(VMITransferBillEntity, "id,billno,billentry,purorg", qFilter);
        if (bills == null || bills.length < 1) {
            return;
        }

        // Looks up the settle type of all purchase orgs of the loaded bills in one batch before
        // the loop.
        Set<Long> realTimeSettlePurOrgId = getRealTimeSettlePurOrgId(bills);

        // 此处组结算的入参
        Map<Long, Long> sourceIdMap = new HashMap<>(16);
        // billid和billno的mapping
        // 提示消息中需要单号
        Map<Long, String> sourceIdAndBillNoMap = new HashMap<>(16);

        // 构造VMI结算的入参
        VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.REALTIME);

        // Bills with no purchase org, or whose org is not set to real-time, are skipped.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            DynamicObject purorg = (DynamicObject)bill.get("purorg");
            if (purorg == null) {
                continue;
            }
            Long purorgPkValue = (Long)purorg.getPkValue();
            if (!realTimeSettlePurOrgId.contains(purorgPkValue)) {
                continue;
            }

            Long billId = (Long)bill.getPkValue();
            String billNo = bill.getString("billno");
            sourceIdAndBillNoMap.put(billId, billNo);

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // The key is the entry id and the value is its bill id, so every entry of an
                // eligible bill is settled.
                sourceIdMap.put((Long)entry.getPkValue(), billId);
            }
        }

        // With no eligible entries, the settle service is not called.
        if (CommonUtils.isNull(sourceIdMap)) {
            return;
        }

        settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);

        VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);

        // A null result is treated like success, so nothing is sent in either case.
        if (vmiSettleResult == null || vmiSettleResult.isSuccess()) {
            return;
        }

        // The fail ids are looked up as bill ids. Example: bills 7 and 9 numbered X and Y build
        // "X，Y，", which is cut at the last full-width comma to "X，Y".
        List<Long> failIds = vmiSettleResult.getFailIds();
        StringBuilder failBillNo = new StringBuilder();
        failIds.forEach(id -> {
            failBillNo.append(sourceIdAndBillNoMap.get(id)).append('，');
        });
        sendMsgToUser(
            String.format(ResManager.loadKDString("物权转移单“%s”结算失败。", "VMIServiceImpl_16", "scmc-pm-vmi"), failBillNo
                .substring(0, failBillNo.lastIndexOf("，"))));

    }

    /**
     * Collects distinct org ids first, so the system parameter is read once for all of them.
     */
    private Set<Long> getRealTimeSettlePurOrgId(DynamicObject[] bills) {

        Set<Long> realTimeSettlePurOrgIds = new HashSet<>();
        if (CommonUtils.isNull(bills)) {
            return realTimeSettlePurOrgIds;
        }

        HashSet<Long> purOrgIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject purOrg = (DynamicObject)bill.get("purorg");
            if (purOrg == null) {
                continue;
            }
            Long purOrgId = (Long)purOrg.getPkValue();
            purOrgIds.add(purOrgId);
        }

        if (CommonUtils.isNull(purOrgIds)) {
            return realTimeSettlePurOrgIds;
        }

        // Reads the fvmisettletype parameter for every collected org in one batch; the returned
        // keys are org ids as strings.
        Map<String, Object> settleTypeParam =
            SysParamHelper.batchGetSysParam("/JJVO8XV9MVB", "02", new ArrayList<>(purOrgIds), "fvmisettletype");

        return getRealTimeSettlePurOrgId(settleTypeParam);
    }

    /**
     * <pre>
     * 从采购组织的VMI结算方式参数中筛选实时结算的组织，参数Map的key为组织id。
     * </pre>
     * 
     * @param settleTypeParam 组织id和VMI结算方式
     * @return RealTimeSettlePurOrgId
     */
    private Set<Long> getRealTimeSettlePurOrgId(Map<String, Object> settleTypeParam) {

        Set<Long> realTimeSettlePurOrgIds = new HashSet<>(10);
        if (CommonUtils.isNull(settleTypeParam)) {
            return realTimeSettlePurOrgIds;
        }

        for (Map.Entry<String, Object> onePurOrgPara : settleTypeParam.entrySet()) {
            // Each key must be a numeric string, or parseLong throws NumberFormatException.
            Long purOrgId = Long.parseLong(onePurOrgPara.getKey());
            String settleType = (String)onePurOrgPara.getValue();

            // Only values equal to the REALTIME enum value count; a null value is never added.
            if (VMISettleTypeEnum.REALTIME.getValue().equals(settleType)) {
                realTimeSettlePurOrgIds.add(purOrgId);
            }
        }

        return realTimeSettlePurOrgIds;
    }

    /**
     * Sends a message-center notice through channel MC to the current user only, titled with the
     * transfer bill entity's display name.
     */
    private void sendMsgToUser(String msg) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<Long> userIDS = new ArrayList<>(5);
        userIDS.add(currentUserId);
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setUserIds(userIDS);
        MainEntityType transferBill = MetadataServiceHelper.getDataEntityType(VMITransferBillEntity);
        LocaleString disPlayName = transferBill.getDisplayName();
        msgInfo.setEntityNumber(transferBill.getName());
        msgInfo.setTitle(disPlayName.toString());
        msgInfo.setContent(msg);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * 组装物权转移下推参数
     * 
     * @param srcBillEntity 源单标识
     * @param ruleId 规则Id
     * @return pushArgs
     */
    private PushArgs getPushArgs(String srcBillEntity, String ruleId) {
        // Builds one push configuration per call. The caller adds the selected source rows
        // afterwards.
        PushArgs pushArgs = new PushArgs();
        // 源单即入参Source端
        pushArgs.setSourceEntityNumber(srcBillEntity);
        // 目标单即物权转移单TargetEntity端
        pushArgs.setTargetEntityNumber(VMITransferBillEntity);
        // 转换规则
        pushArgs.setRuleId(ruleId);
        // 设置构建转换报告
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(false);
        return pushArgs;
    }

    /**
     * Null logs as "param is null" and a Map or List as JSON. Any other type yields an empty
     * string, so a String argument adds nothing to the log.
     */
    private String serialization(Object o) {
        String jsonString = "";
        if (o == null) {
            jsonString = "param is null";
        } else if (o instanceof Map || o instanceof List) {
            jsonString = SerializationUtils.toJsonString(o);
        }
        return jsonString;
    }

}
