/*
 * Pushes the non-inter-company transfer bills held in the settle context into two kinds of
 * generated bills, each saved through BotpHelper with the settle model's conversion rule. Receipt
 * bills go into the context's receipt entity first, then inventory bills into its inventory
 * entity. doAction skips all work on empty context data, runs generateSettleIsNotInnerDealBill and
 * then hands the collected receipt ids back to the context. When either push-and-save fails, the
 * failure is written onto the shared per-transfer-bill record map, bills already saved in this run
 * are deleted again, and no result ids are stored in the context.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.BotpHelper;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

public class GenereateSettleBillAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(GenereateSettleBillAction.class);

    /**
     * The context and the record map are stored in inherited fields and changed in place; the map
     * is keyed by transfer bill id, as the lookups below use it.
     */
    public GenereateSettleBillAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /**
     * Receipt bill ids saved in this run. It is filled only when both pushes succeed and is handed
     * to the context after generation, so it stays empty on any failure.
     */
    private List<Object> allPurInIds = new ArrayList<>(10);

    @Override
    public void doAction() throws Exception {
        log.info("生成虚单并保存 开始" + settleContext);
        log.info("生成虚单并保存 开始：" + settleRecordInfoMap);

        List<DynamicObject> transferBill = settleContext.getTransferBill();
        // Both the bill list and the context's entry-to-bill map must be non-empty. Otherwise
        // nothing is generated and setAllPurInIds is not called, so the context's all-ids value is
        // left as it was.
        if(CommonUtils.isNull(settleContext.getTransferBill())
                || CommonUtils.isNull(settleContext.getTransferEntryIdAndBillIdMap())){
            // 数据为空则结束逻辑
            return;
        }

        Map<String, String> paramMap = settleContext.getParamMap();

        // 获取非内部交易并生成入库虚单和库存虚单
        generateSettleIsNotInnerDealBill(transferBill, paramMap);

        log.info("非内部交易 下推入库虚单结果为：" + settleContext.getIsNotInnerDealPurInIds());
        log.info("非内部交易 下推库存虚单结果为：" + settleContext.getInvIds());

        // settlecontext 的全部结果放入
        settleContext.setAllPurInIds(allPurInIds);

        log.info("生成虚单并保存 结束" + settleContext);
        log.info("生成虚单并保存 结束：" + settleRecordInfoMap);
    }

    /**
     * 处理失败的值
     */
    private void handleFailGenResult(GenerateTargetResult genAndSaveOpResult, Collection<Long> transferBillIds) {
        // The ids come from the values of an entry-to-bill map, where a bill with several entries
        // repeats, so they are copied into a set. For example, entries 11 and 12 of bill 1 give
        // values [1, 1], reduced to {1}, so each record is marked once.
        transferBillIds = new HashSet<>(transferBillIds);
        // The cases are checked in order: a caught exception message wins, then a failed push, and
        // only otherwise is the failure treated as a save failure. An exception marks WARNNING;
        // push and save failures mark SETTLEFAIL.
        if (!CommonUtils.isNull(genAndSaveOpResult.getExceptionMsg())) {
            addExceptionMsg(genAndSaveOpResult, transferBillIds);
        } else if (!genAndSaveOpResult.isPushSrcSuccess()) {
            buildPushErrorInfo2Record(genAndSaveOpResult);
        } else {
            this.buildSaveErrorInfo2Record(transferBillIds, genAndSaveOpResult);
        }
    }

    /**
     * 获取非内部交易并生成入库虚单和库存虚单
     */
    private void generateSettleIsNotInnerDealBill(List<DynamicObject> transferBill, Map<String, String> paramMap) throws Exception {
        try(TraceSpan span = Tracer.create(this.getClass().getName(),"generateSettleIsNotInnerDealBill")){
            // false selects bills whose inter-company flag is off; the map is stored in the
            // context even when it is empty.
            Map<Long, Long> isNotInnerDealEntryIdAndBillIdMap = getEntryIdANdBillIdMap(transferBill, false);
            settleContext.setIsNotInnerDealEntryIdAndBillIdMap(isNotInnerDealEntryIdAndBillIdMap);

            log.info("非内部交易 待结算行id和单idMap为：" + isNotInnerDealEntryIdAndBillIdMap);
            log.info("非内部交易 结算的参数为：" + paramMap);

            // 没有非内部交易的单据则结束
            if(isNotInnerDealEntryIdAndBillIdMap.isEmpty()) {
                return;
            }
            // These values repeat once per entry; handleFailGenResult removes the duplicates
            // before marking records.
            Collection<Long> tranferBillIds = isNotInnerDealEntryIdAndBillIdMap.values();
            VMISettleLogHelper.addStepBegin(settleLogInfo,
                    String.format(ResManager.loadKDString("%1$s 生成入库虚单并保存",
                            "GenereateSettleBillAction_2", "scmc-pm-vmi"), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), new Date());

            // 通过转储单下推入库虚单并直接保存
            GenerateTargetResult genPurInAndSaveOpResult = BotpHelper.pushAndSaveTargetBill("pm_transferbill", settleContext.getPurInEntity(),
                    "billentry", settleContext.getSettleModelInfo().getToPurInBillRuleID(), isNotInnerDealEntryIdAndBillIdMap, paramMap);
            log.info("入库单下推并保存结果：" + genPurInAndSaveOpResult);
            // Both pushes use the same entry-to-bill map and parameter map, so the receipt and
            // inventory bills come from the same transfer bill rows.
            if (!genPurInAndSaveOpResult.isSuccess()) {
                // 其中一个没有成功则全部算失败并且回滚本次下推的数据
                handleFailGenResult(genPurInAndSaveOpResult, tranferBillIds);
                // Only the ids reported as save failures are reloaded and deleted here. Reloading
                // keeps just the ids that still exist, and those loaded bills are passed on to
                // OperateHelper.handleFailInfo for the failure messages.
                if(!CommonUtils.isNull(genPurInAndSaveOpResult.getSaveFailTarIds())){
                    List<DynamicObject> purInBills = new ArrayList<>(10);
                    List<Object> savePurInBillFailTarIds = genPurInAndSaveOpResult.getSaveFailTarIds();
                    log.info("入库失败，返回待删除的入库单据：" + savePurInBillFailTarIds);

                    Collections.addAll(purInBills, BusinessDataServiceHelper.load(settleContext.getPurInEntity(), "id,billno",
                            new QFilter[]{new QFilter("id", "in", savePurInBillFailTarIds)}));

                    List<Object> purInBillIds = new ArrayList<>(10);
                    purInBills.forEach(bill -> purInBillIds.add(bill.getPkValue()));

                    // 删除已经保存的入库虚单
                    if(purInBills.size() > 0) {
                        List<Object> purInDeleteSuccessIds = invokeAndGetSuccessIds("delete", settleContext.getPurInEntity(), purInBillIds, isNotInnerDealEntryIdAndBillIdMap.values(), purInBills);
                        log.info("入库失败，删除成功地入库虚单id为：" + purInDeleteSuccessIds);
                    }
                }

                // The step begun above is ended before the early return, so the log step is closed
                // on this failure path too.
                VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
                return;
            }
            VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());

            // 通过转储单下推库存虚单并直接保存
            VMISettleLogHelper.addStepBegin(settleLogInfo,
                    String.format(ResManager.loadKDString("%1$s 生成库存虚单并保存",
                            "GenereateSettleBillAction_3", "scmc-pm-vmi"), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), TimeServiceHelper.now());
            // The inventory push runs only after every receipt bill was saved, because a receipt
            // failure returns above.
            GenerateTargetResult genSrcBillAndSaveOpResult = BotpHelper.pushAndSaveTargetBill("pm_transferbill", settleContext.getInvInEntity(),
                    "billentry", settleContext.getSettleModelInfo().getToVMISettleSrcBillRuleID(), isNotInnerDealEntryIdAndBillIdMap, paramMap);
            log.info("库存单下推并保存结果：" + genSrcBillAndSaveOpResult);
            if (!genSrcBillAndSaveOpResult.isSuccess()) {
                // 其中一个没有成功则全部算失败并且回滚本次下推和保存+操作的数据
                handleFailGenResult(genSrcBillAndSaveOpResult, tranferBillIds);

                // On inventory failure, the receipt bills saved in the first step are deleted too,
                // found by their success ids, so no receipt bill is left without its inventory
                // counterpart.
                List<DynamicObject> purInBills = new ArrayList<>(10);
                List<Object> savePurInBillSuccessTarIds = genPurInAndSaveOpResult.getSaveSuccessTarIds();
                log.info("库存虚单失败，返回待删除的入库单据：" + savePurInBillSuccessTarIds);

                Collections.addAll(purInBills, BusinessDataServiceHelper.load(settleContext.getPurInEntity(), "id,billno",
                        new QFilter[]{new QFilter("id", "in", savePurInBillSuccessTarIds)}));

                List<Object> purInBillIds = new ArrayList<>(10);
                purInBills.forEach(bill -> purInBillIds.add(bill.getPkValue()));

                // 删除已经保存的入库虚单
                if(purInBills.size() > 0) {
                    List<Object> purInDeleteSuccessIds = invokeAndGetSuccessIds("delete", settleContext.getPurInEntity(), purInBillIds, isNotInnerDealEntryIdAndBillIdMap.values(), purInBills);
                    log.info("库存虚单失败，删除成功地入库虚单id为：" + purInDeleteSuccessIds);
                }

                // Inventory bills in the save-fail list are loaded from the inventory entity and
                // deleted through the settle model's source bill entity.
                if(!CommonUtils.isNull(genSrcBillAndSaveOpResult.getSaveFailTarIds())){
                    List<DynamicObject> invBills = new ArrayList<>(10);
                    List<Object> saveSrcBillFailTarIds = genSrcBillAndSaveOpResult.getSaveFailTarIds();
                    log.info("库存虚单失败，返回待删除的inv单据：" + saveSrcBillFailTarIds);

                    Collections.addAll(invBills, BusinessDataServiceHelper.load(settleContext.getInvInEntity(), "id,billno",
                            new QFilter[]{new QFilter("id", "in", saveSrcBillFailTarIds)}));

                    List<Object> invBillIds = new ArrayList<>(10);
                    invBills.forEach(bill -> invBillIds.add(bill.getPkValue()));
                    if(invBills.size() > 0) {
                        List<Object> invDeleteSuccessIds = invokeAndGetSuccessIds("delete", settleContext.getSettleModelInfo().getVMISettleSrcBillEntity(), invBillIds, isNotInnerDealEntryIdAndBillIdMap.values(), invBills);
                        log.info("库存虚单失败，删除成功地库存虚单id为：" + invDeleteSuccessIds);
                    }
                }
                VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
            }
            VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());

            // The receipt result is already successful here because of the return above, so in
            // effect this stops the context update only after an inventory failure.
            if(!genPurInAndSaveOpResult.isSuccess()
                    || !genSrcBillAndSaveOpResult.isSuccess()){
                return;
            }

            // 放入全部的库存虚单结果放入库存虚单总结果集合
            settleContext.setInvIds(genSrcBillAndSaveOpResult.getSaveSuccessTarIds());
            // 非内部交易的保存成功的id集合添加入全部入库虚单id集合
            List<Object> isNotInnerDealPurInSaveSuccessIds = genPurInAndSaveOpResult.getSaveSuccessTarIds();
            allPurInIds.addAll(isNotInnerDealPurInSaveSuccessIds);
            // 放入本次下推到的入库单的id结果放入入库虚单总结果集合
            settleContext.setIsNotInnerDealPurInIds(isNotInnerDealPurInSaveSuccessIds);
        }
    }

    /**
     * 调用操作并获得成功的单据
     */
    private List<Object> invokeAndGetSuccessIds(String opKey, String entity , List<Object> billids, Collection<Long> transferBillIds, List<DynamicObject> tarBillList) {
        List<Object> successIds = new ArrayList<>(10);
        try {
            // The result's success ids are kept, so even a partial run reports which bills the
            // operation handled.
            OperationResult operationResult = OperateHelper.invokeBillOp(opKey, entity, billids.toArray());
            successIds = operationResult.getSuccessPkIds();
            if (operationResult.isSuccess()) {
                return successIds;
            }
            // 删除失败的id
            List<Long> deleteFailTarBillIds = new ArrayList<>();
            // Each id is cast to Long, so the list must hold Long values; any other type throws
            // and lands in the catch below.
            billids.forEach(id -> deleteFailTarBillIds.add((Long)id));

            // 删除失败的id = 全部id - 成功的id
            deleteFailTarBillIds.removeAll(successIds);

            Map<Long, String> opFialMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);

            // Messages are added to records only when there are both failing ids and failure
            // texts.
            if(opFialMsg.isEmpty()
                    || deleteFailTarBillIds.isEmpty()){
                return successIds;
            }
            addDeleteFailMsgToRecord(entity, deleteFailTarBillIds, opFialMsg);
        } catch (Exception e) {
            // An exception marks every given transfer bill record as WARNNING with the exception
            // text and stack trace. The method then returns whatever success ids were read before
            // the throw, or an empty list.
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            log.info(opKey + " 操作发生异常：" + exceptionMsg);
            VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, transferBillIds, exceptionMsg,
                    VMISettleResultEnum.WARNNING);
        }
        return successIds;
    }

    /**
     * Walks the link-up rows of the failed target bills back to their source transfer bills. The
     * target bill id picks the failure text and the source bill id picks the record; rows with a
     * blank text or with no record for their source are skipped.
     */
    private void addDeleteFailMsgToRecord(String entity, List<Long> deleteFailTarBillIds, Map<Long, String> opFialMsg) {
        // 获取全部待删除的下游id的来源单据
        List<BFRow> linkUpRow = BFTrackerServiceHelper.loadBillLinkUp(entity, deleteFailTarBillIds.toArray(new Long[0]), true);
        for(BFRow linkRow : linkUpRow){
            BFRowId id = linkRow.getId();
            Long billId = id.getBillId();
            String targetBillFailMsg = opFialMsg.get(billId);
            if(StringUtils.isNotBlank(targetBillFailMsg)){
                BFRowId sId = linkRow.getSId();
                Long srcBillId = sId.getBillId();
                VMISettleRecordInfo recordInfo =  settleRecordInfoMap.get(srcBillId);
                if(recordInfo == null){
                    continue;
                }
                recordInfo.addSettledetails(targetBillFailMsg);
            }
        }
    }

    /**
     * iterator the settle fail transfer bill and mark the transfer bill
     */
    private void addExceptionMsg(GenerateTargetResult genAndSaveOpResult, Collection<Long> tranferBillIds) {
        // A null message becomes an empty string. Each id must have a record in the map, because
        // the lookup result is used without a null check.
        String exceptionMsg = genAndSaveOpResult.getExceptionMsg() == null ? "" : genAndSaveOpResult.getExceptionMsg();
        for (Long transferBillId : tranferBillIds) {
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(transferBillId);
            recordInfo.addSettledetails(recordInfo.getSettledetails() + exceptionMsg);
            recordInfo.setSelttleResult(VMISettleResultEnum.WARNNING);
        }
    }

    private void buildSaveErrorInfo2Record(Collection<Long> tranferBillIds, GenerateTargetResult genOpResult) {
        Map<Long, String> saveFailMsgMap = genOpResult.getSaveFailMsgMap();
        // One combined text of all save failure messages, for example "[msg a, msg b]", is
        // appended to every transfer bill record, not only to the failing ones.
        String msg = Arrays.toString(saveFailMsgMap.values().toArray());
        for (Long transferBillId : tranferBillIds) {
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(transferBillId);
            recordInfo.addSettledetails(recordInfo.getSettledetails() + msg);
            recordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
        }
    }

    /**
     * 下推失败信息登记到record
     */
    private void buildPushErrorInfo2Record(GenerateTargetResult genOpResult) {
        // Unlike the save case, only the transfer bills named as keys in the push-failure map are
        // marked, and each key must be present in the record map.
        Map<Long, VMISettleRecordInfo> settleRecordInfoMap = this.settleRecordInfoMap;
        Map<Long, String> pushFailMsgMap = genOpResult.getPushFailMsgMap();
        for (Map.Entry<Long, String> entry : pushFailMsgMap.entrySet()) {
            VMISettleRecordInfo vmiSettleRecordInfo = settleRecordInfoMap.get(entry.getKey());
            String msg = vmiSettleRecordInfo.getSettledetails() + entry.getValue();
            vmiSettleRecordInfo.addSettledetails(msg);
            vmiSettleRecordInfo.setSelttleResult(VMISettleResultEnum.SETTLEFAIL);
        }
    }

    /**
     * 获取行id和单id的关系
     * @param transferBill          转储单列表
     */
    private Map<Long, Long> getEntryIdANdBillIdMap(List<DynamicObject> transferBill, boolean innerDeal) {
        // Maps each entry id to its bill id, only for bills whose inter-company flag equals
        // innerDeal. For example, with innerDeal false, bill 1 (flag false) with entries 11 and 12
        // gives {11:1, 12:1}, while a flagged bill adds nothing.
        Map<Long, Long> entryIdAndBillIdMap = new HashMap<Long, Long>(10);
        for(DynamicObject bill : transferBill){
            Long billId = (Long) bill.getPkValue();
            boolean isInnerDealFlag = bill.getBoolean("isintertransaction");
            if(isInnerDealFlag != innerDeal){
                continue;
            }
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            billEntrys.forEach(billEntry -> entryIdAndBillIdMap.put((Long) billEntry.getPkValue(), billId));
        }
        return entryIdAndBillIdMap;
    }
}
