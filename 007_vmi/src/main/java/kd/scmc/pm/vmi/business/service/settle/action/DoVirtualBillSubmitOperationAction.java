/*
 * Submits the virtual inbound bills and inventory bills produced by a VMI settlement, then keeps
 * only the ids that can go on to later steps. doAction loads the target bills and submits the
 * inbound bills before the inventory bills, each inside a settlement-log step. It then narrows the
 * id lists held in the shared VMISettleContext: all of them are kept if every submit succeeds,
 * failed pairs are dropped if only some succeed, and both lists are emptied otherwise. Submit
 * failures and exceptions are written onto the settle records in settleRecordInfoMap.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

public class DoVirtualBillSubmitOperationAction extends AbstractVMISettleAction {
    private static final Log log = LogFactory.getLog(DoVirtualBillSubmitOperationAction.class);

    /**
     * Fills the context and record map inherited from AbstractVMISettleAction; both are read and
     * changed in place by doAction.
     */
    public DoVirtualBillSubmitOperationAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    /**
     * Bills loaded by queryAllTargetBill with only id and billno; they are passed to
     * OperateHelper.handleFailInfo so failure messages can be tied to bills, and are later copied
     * into the context.
     */
    private List<DynamicObject> purInBillList = new ArrayList<>(10);
    private List<DynamicObject> invBillsList = new ArrayList<>(10);

    @Override
    public void doAction() {
        log.info("执行虚单操作 开始：" + this.settleContext);
        log.info("执行虚单操作 开始：" + this.settleRecordInfoMap);

        List<Object> isNotInnerDealPurInBillIdList = this.settleContext.getIsNotInnerDealPurInIds();
        List<Object> isNotInnerDealInvBillIdList = this.settleContext.getInvIds();
        log.info("库存单 id：" + isNotInnerDealInvBillIdList);
        // Nothing is loaded or submitted unless both the inventory id list and the non-internal
        // inbound id list pass CommonUtils.isNull.
        if (CommonUtils.isNull(isNotInnerDealInvBillIdList)) {
            return;
        }
        if (CommonUtils.isNull(isNotInnerDealPurInBillIdList)) {
            return;
        }

        try(TraceSpan span = Tracer.create(this.getClass().getName(), "DoVirtualBillSubmitOperationAction")) {
            // Loading must come first because the submit step needs the loaded bills to turn a
            // failed operation result into per-bill messages.
            this.queryAllTargetBill();
            this.submitIsNotInnerDealBillTarOperate();
        }

        this.settleContext.setPurInBillList(purInBillList);
        this.settleContext.setInvBillsList(invBillsList);

        // allPurInIds is replaced only after queryAllTargetBill has read its old value, so it ends
        // up holding the inbound ids that remain after submit pruning.
        List<Object> allPurInIds = new ArrayList<>(10);
        allPurInIds.addAll(this.settleContext.getIsNotInnerDealPurInIds());

        this.settleContext.setAllPurInIds(allPurInIds);
        log.info("执行虚单操作 结束：" + this.settleContext);
        log.info("执行虚单操作 结束：" + this.settleRecordInfoMap);
    }

    private void queryAllTargetBill() {
        // Inbound bills are selected by getAllPurInIds, not by getIsNotInnerDealPurInIds, so this
        // list can hold more bills than the ones submitted below.
        DynamicObject[] purInBills = BusinessDataServiceHelper.load(this.settleContext.getPurInEntity(), "id,billno", new QFilter[]{new QFilter("id", "in", this.settleContext.getAllPurInIds())});
        this.purInBillList = new ArrayList<>(Arrays.asList(purInBills));
        if (!CommonUtils.isNull(this.settleContext.getInvIds())) {
            DynamicObject[] invBills = BusinessDataServiceHelper.load(this.settleContext.getInvInEntity(), "id,billno", new QFilter[]{new QFilter("id", "in", this.settleContext.getInvIds())});
            this.invBillsList = new ArrayList<>(Arrays.asList(invBills));
        }
    }

    private void submitIsNotInnerDealBillTarOperate(){
        List<Object> isNotInnerDealPurInBillIdList = this.settleContext.getIsNotInnerDealPurInIds();
        List<Object> isNotInnerDealInvBillIdList = this.settleContext.getInvIds();
        if (CommonUtils.isNull(isNotInnerDealPurInBillIdList) || CommonUtils.isNull(isNotInnerDealInvBillIdList)) {
            return;
        }

        // These bill ids are the values of the entry-to-bill map; if a submit call throws, they
        // name the settle records marked as failed.
        Collection<Long> transferBillIds = this.settleContext.getIsNotInnerDealEntryIdAndBillIdMap().values();

        VMISettleLogHelper.addStepBegin(this.settleLogInfo, String.format(ResManager.loadKDString("%1$s 入库虚单执行提交操作。", "DoVirtualBillSubmitOperationAction_2", "scmc-pm-vmi", new Object[0]), this.settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), TimeServiceHelper.now());
        List<Object> submitSuccessPurInBillId = invokeAndGetSuccessIds("submit", this.settleContext.getPurInEntity(), this.settleContext.getIsNotInnerDealPurInIds(), transferBillIds, this.purInBillList);
        VMISettleLogHelper.addStepEnd(this.settleLogInfo, TimeServiceHelper.now());
        log.info("非内部交易 入库提交成功的id ：" + submitSuccessPurInBillId);

        VMISettleLogHelper.addStepBegin(this.settleLogInfo, String.format(ResManager.loadKDString("%1$s 库存虚单执行提交操作。", "DoVirtualBillSubmitOperationAction_3", "scmc-pm-vmi", new Object[0]), this.settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()), TimeServiceHelper.now());
        List<Object> submitSuccessInvBillId = invokeAndGetSuccessIds("submit", this.settleContext.getInvInEntity(), this.settleContext.getInvIds(), transferBillIds, this.invBillsList);
        VMISettleLogHelper.addStepEnd(this.settleLogInfo, TimeServiceHelper.now());

        log.info("非内部交易 库存提交成功的id ：" + submitSuccessInvBillId);

        // Only the counts are compared: requested ids against returned success ids, for both bill
        // types. When they match, the success lists replace the context lists.
        if (isNotInnerDealPurInBillIdList.size() == submitSuccessPurInBillId.size() && isNotInnerDealInvBillIdList.size() == submitSuccessInvBillId.size()) {
            //全部成功才更新id
            log.info("非内部交易 虚单提交全部成功。");
            this.settleContext.setInvIds(submitSuccessInvBillId);
            this.settleContext.setIsNotInnerDealPurInIds(submitSuccessPurInBillId);
            return;
        }
        // Partial success is possible only when each bill type has at least one success. Each
        // failed set is the requested ids minus the succeeded ones, and the sets are then widened
        // through the record entries.
        if (!CommonUtils.isNull(submitSuccessInvBillId) && !CommonUtils.isNull(submitSuccessPurInBillId)) {
            HashSet<Object> submitPurInFailIds = getSubmitFailBill4Current(submitSuccessPurInBillId, this.settleContext.getIsNotInnerDealPurInIds());
            HashSet<Object> submitInvFailIds = getSubmitFailBill4Current(submitSuccessInvBillId, this.settleContext.getInvIds());

            getNeedAuditBill4Relation(submitPurInFailIds, submitInvFailIds);
            return;
        }
        // At least one bill type had no successful submit, for example because
        // invokeAndGetSuccessIds caught an exception and returned an empty list, so both context
        // lists are cleared in place.
        this.settleContext.getInvIds().clear();
        this.settleContext.getIsNotInnerDealPurInIds().clear();
    }

    /**
     * An inbound bill and an inventory bill on the same record entry must be dropped together. If
     * either id is in a failed set, the other id is added to its set, and the context lists are
     * then reduced by both sets.
     */
    private void getNeedAuditBill4Relation(HashSet<Object> submitPurInFailIds, HashSet<Object> submitInvFailIds){
        //否则 移除 相关关联 下推成功的 单据才提交审核
        for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry: this.settleRecordInfoMap.entrySet()){
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)){
                continue;
            }
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entryInfoEntry : entryInfos.entrySet()){
                VMISettleRecordEntryInfo entryInfo = entryInfoEntry.getValue();
                Long purInBillId = entryInfo.getPurInBillId();
                Long invBillId = entryInfo.getInvBillId();
                // Checks run in order within one entry. Example: entries (P1,I1), (P2,I1) and
                // (P2,I2) with P1 failed. Entry one adds I1, entry two adds P2 because I1 now
                // fails, and entry three adds I2.
                if (submitPurInFailIds.contains(purInBillId)){
                    submitInvFailIds.add(invBillId);
                }
                if (submitInvFailIds.contains(invBillId)){
                    submitPurInFailIds.add(purInBillId);
                }
            }
        }

        //再遍历一次，使第一遍新增的失败单据继续传递到关联单据
        for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry: this.settleRecordInfoMap.entrySet()){
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)){
                continue;
            }
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entryInfoEntry : entryInfos.entrySet()){
                VMISettleRecordEntryInfo entryInfo = entryInfoEntry.getValue();
                Long purInBillId = entryInfo.getPurInBillId();
                Long invBillId = entryInfo.getInvBillId();
                if (submitPurInFailIds.contains(purInBillId)){
                    submitInvFailIds.add(invBillId);
                }
                if (submitInvFailIds.contains(invBillId)){
                    submitPurInFailIds.add(purInBillId);
                }
            }
        }

        // removeAll removes the ids from the same list objects held by the context, so every later
        // reader of the context sees the pruned lists.
        this.settleContext.getInvIds().removeAll(submitInvFailIds);
        this.settleContext.getIsNotInnerDealPurInIds().removeAll(submitPurInFailIds);
    }

    /**
     * Returns requested ids minus succeeded ids as a set. Example: requested [1,2,3] and succeeded
     * [1,3] give {2}. Matching relies on equals, so the id types in both lists must be the same.
     */
    private HashSet<Object> getSubmitFailBill4Current(List<Object> submitSuccessBillId, List<Object> purInIds){
        List<Object> result = new ArrayList<>(purInIds);
        result.removeAll(submitSuccessBillId);
        return new HashSet<>(result);
    }

    private List<Object> invokeAndGetSuccessIds(String opKey, String entity, List<Object> billids, Collection<Long> transferBillIds, List<DynamicObject> tarBillList) {
        List<Object> successIds = new ArrayList<>(10);
        try {
            OperationResult operationResult = OperateHelper.invokeBillOp(opKey, entity, billids.toArray());
            // For a failed or partly failed result, the per-bill failure messages are recorded on
            // the settle records with SETTLEFAIL. The success ids are still returned so the caller
            // can keep the bills that passed.
            if (!operationResult.isSuccess()){
                /*
                     将提交失败的单据 与 源头结算单 建立关联
                 */
                Map<Long, String> opFialMsg = OperateHelper.handleFailInfo(opKey, operationResult, tarBillList);
                VMISettleRecordHelper.addTargetBillOpFailMsg(this.settleRecordInfoMap, opFialMsg, VMISettleResultEnum.SETTLEFAIL);
            }
            successIds = operationResult.getSuccessPkIds();
        } catch (Exception e) {
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            log.info(opKey + " 操作发生异常：" + exceptionMsg);
            VMISettleRecordHelper.addExceptionMsg(this.settleRecordInfoMap, transferBillIds, exceptionMsg, VMISettleResultEnum.SETTLEFAIL);
        }
        return successIds;
    }
}
