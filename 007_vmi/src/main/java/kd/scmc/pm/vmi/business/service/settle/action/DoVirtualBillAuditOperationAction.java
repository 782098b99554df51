/*
 * Audits the virtual bills of transfers that are not internal deals, in two stages. Purchase-in
 * virtual bills are audited first. Inventory virtual bills follow, but only those whose transfer
 * entry also links to a purchase-in bill that passed audit, using the link rows
 * AddVirtualBillInfoAction stored in the context. Failures and exceptions from either audit are
 * written into the shared settlement records as settle failures. Each stage is logged as its own
 * settlement step, and the whole run sits inside a trace span.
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
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * @desc 执行虚单操作：审核（非内部交易）<br>
 *       1. 审核虚单。<br>
 *       2. 处理审核失败和成功的单据<br>
 */
public class DoVirtualBillAuditOperationAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(DoVirtualBillAuditOperationAction.class);

    public DoVirtualBillAuditOperationAction(VMISettleContext context, Map<Long, VMISettleRecordInfo> settleRecordInfoMap)
    {

        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() {
        log.info("执行虚单操作 开始：" + settleContext);
        log.info("执行虚单操作 开始：" + settleRecordInfoMap);

        List<Object> isNotInnerDealPurInIds = settleContext.getIsNotInnerDealPurInIds();
        List<Object> invIds = settleContext.getInvIds();
        log.info("库存单 id：" + invIds);

        // If either list is empty, no audit runs at all, so purchase-in bills are never audited
        // without inventory bills to follow.
        if (CommonUtils.isNull(invIds) || CommonUtils.isNull(isNotInnerDealPurInIds)) {
            return;
        }

        TraceSpan span = Tracer.create(this.getClass().getName(), "DoVirtualBillAuditAction");
        try (TraceSpan ignored = span) {
            doIsNotInnerDealBillAudit();
        }
        log.info("执行虚单操作 结束：" + settleContext);
        log.info("执行虚单操作 结束：" + settleRecordInfoMap);
    }

    /**
     * Reads the two lists from the context again and repeats the emptiness check. The purchase-in
     * stage is always logged, while the inventory stage opens a step only after some purchase-in
     * bill passes.
     */
    private void doIsNotInnerDealBillAudit() {
        List<Object> submitSuccessInvBillId = settleContext.getInvIds();
        List<Object> submitSuccessPurInBillId = settleContext.getIsNotInnerDealPurInIds();
        if (CommonUtils.isNull(submitSuccessInvBillId) || CommonUtils.isNull(submitSuccessPurInBillId)) {
            return;
        }

        // Transfer bill ids of the non-internal entries. They filter the link rows and receive the
        // exception messages if an audit throws.
        Collection<Long> transferBillIds = settleContext.getIsNotInnerDealEntryIdAndBillIdMap().values();

        VMISettleLogHelper.addStepBegin(
            settleLogInfo,
            String.format(
                ResManager.loadKDString("%1$s 审核入库虚单", "DoVirtualBillAuditOperationAction_2", "scmc-pm-vmi", new Object[0]),
                settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
            TimeServiceHelper.now());

        // 审核入库虚单，并处理审核失败的单据
        List<Object> purInAuditSuccessIds =
            getSuccessID4Audit(transferBillIds, submitSuccessPurInBillId.toArray(), settleContext.getPurInEntity(),
                settleContext.getPurInBillList());
        // 入库虚单结算日志步骤结束
        VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
        log.info("非内部交易 入库审核成功的id ：" + purInAuditSuccessIds);
        // With no purchase-in bill audited, no inventory bill can qualify, so the inventory stage
        // is skipped without opening its log step.
        if (CommonUtils.isNull(purInAuditSuccessIds)) {
            return;
        }

        VMISettleLogHelper.addStepBegin(
            settleLogInfo,
            String.format(
                ResManager.loadKDString("%1$s 审核库存库虚单", "DoVirtualBillAuditOperationAction_3", "scmc-pm-vmi", new Object[0]),
                settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
            TimeServiceHelper.now());
        HashSet<Object> needAuditInvBillIds = getNeedAuditInvBillIds(transferBillIds, purInAuditSuccessIds, submitSuccessInvBillId);
        log.info("非内部交易 可以进行审核的库存虚单id为 " + needAuditInvBillIds);
        if (CommonUtils.isNull(needAuditInvBillIds)) {
            VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
            return;
        }

        // 1. 审核库存虚单
        List<Object> invAuditSuccessIds =
            getSuccessID4Audit(transferBillIds, needAuditInvBillIds.toArray(), settleContext.getInvInEntity(), settleContext.getInvBillsList());

        // 2. 库存虚单结算日志步骤结束
        VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
        log.info("非内部交易 库存审核成功的id ：" + invAuditSuccessIds);

    }

    /**
     * 找出对应入库虚单已审核成功的调拨分录，返回这些分录下游已提交的库存虚单id
     */
    private HashSet<Object> getNeedAuditInvBillIds(Collection<Long> transferBillIds, List<Object> purInAuditSuccessIds, List<Object> submitSuccessInvBillId) {
        HashSet<Object> needAuditInvBillIds = new HashSet<>(10);
        List<BFRow> targetRowIds = settleContext.getTargetRowIds();
        List<Long> auditSuccessPurInTranserEntryId = new ArrayList<Long>(10);
        // First pass: collect transfer entry ids whose link points from one of these transfer
        // bills to an audited purchase-in bill. Example: entry 11 links to purchase-in 50
        // (audited) and inventory 70, while entry 12 links to purchase-in 51 (failed) and
        // inventory 71. The first pass yields [11].
        for (BFRow bfRow : targetRowIds) {
            BFRowId sId = bfRow.getSId();
            BFRowId id = bfRow.getId();

            Long sBillId = sId.getBillId();
            Long tBillId = id.getBillId();
            if (transferBillIds.contains(sBillId) && purInAuditSuccessIds.contains(tBillId)) {
                auditSuccessPurInTranserEntryId.add(sId.getEntryId());
            }
        }

        // Second pass: each link from a collected entry to a submitted inventory bill adds that
        // bill, so in the example only 70 is kept. The set holds a bill once even when several
        // entries share it.
        for (BFRow bfRow : targetRowIds) {
            BFRowId sId = bfRow.getSId();
            BFRowId id = bfRow.getId();

            Long sEntryId = sId.getEntryId();
            Long tBillId = id.getBillId();
            if (auditSuccessPurInTranserEntryId.contains(sEntryId) && submitSuccessInvBillId.contains(tBillId)) {
                needAuditInvBillIds.add(tBillId);
            }
        }
        return needAuditInvBillIds;
    }

    /**
     * Runs the audit operation on the given bills and returns the ids that passed. A result that
     * is not fully successful still returns its success ids, so the passing bills carry on. Its
     * failure messages are matched to records through tarBillList and marked SETTLEFAIL. On an
     * exception, every record of transferBillIds gets the message plus stack trace, and the method
     * returns the empty list it started with.
     */
    private List<Object> getSuccessID4Audit(Collection<Long> transferBillIds, Object[] tarBillIds, String tarEntity,
        List<DynamicObject> tarBillList) {
        List<Object> successIds = new ArrayList<>(10);
        try {
            OperationResult purInAuditResult = null;
            TraceSpan span = Tracer.create(this.getClass().getName(), "DoVirtualBillAuditAction" + tarEntity);
            try (TraceSpan ignored = span) {
                purInAuditResult = OperationServiceHelper.executeOperate("audit", tarEntity, tarBillIds,
                    OperateHelper.getOperateOption());
            }
            if (!purInAuditResult.isSuccess()) {
                Map<Long, String> opFialMsg =
                    OperateHelper.handleFailInfo("audit", purInAuditResult, tarBillList);
                VMISettleRecordHelper.addTargetBillOpFailMsg(settleRecordInfoMap, opFialMsg,
                    VMISettleResultEnum.SETTLEFAIL);
            }
            successIds = purInAuditResult.getSuccessPkIds();
            return successIds;
        } catch (Exception e) {
            String exceptionMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            log.info(tarEntity + " 审核发生异常：" + exceptionMsg);
            VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, transferBillIds, exceptionMsg,
                VMISettleResultEnum.SETTLEFAIL);
        }
        return successIds;
    }

}
