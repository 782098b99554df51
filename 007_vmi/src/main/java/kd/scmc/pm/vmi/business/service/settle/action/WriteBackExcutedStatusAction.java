/*
 * Sets ownership-transfer bill entries to the in-execution status (EXCUTION) when their settlement
 * entries reference both an inbound bill and an inventory bill. It scans every record's entries
 * and collects the keys of qualifying entries into a set. That set goes to TransferBillHelper with
 * null in place of a quantity map. Context and records arrive through the constructor into
 * inherited fields. The step is logged in settleLogInfo.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.vmi.business.helper.TransferBillHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;

/**
 * 反写物权转移单执行状态 动作
 *
 */
public class WriteBackExcutedStatusAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(WriteBackExcutedStatusAction.class);

    public WriteBackExcutedStatusAction(VMISettleContext context,
                                        Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super();
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() {
        log.info("结算记录临时保存 开始：" + settleContext);
        log.info("结算记录临时保存 开始：" + settleRecordInfoMap);
        // 反写物权转移单执行状态
        VMISettleLogHelper.addStepBegin(settleLogInfo,
                String.format(ResManager.loadKDString("%1$s 反写物权转移单执行状态", "WriteBackExcutedStatusAction_0",
                        "scmc-pm-vmi", (new Object[0])), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
                TimeServiceHelper.now());

        // A set, so an entry key appearing under several records is passed only once.
        Set<Long> transferBillEntryIds = new HashSet<>(10);

        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            entryInfos.entrySet().forEach(entry -> {
                VMISettleRecordEntryInfo value = entry.getValue();
                Long purInBillId = value.getPurInBillId();
                Long invBillId = value.getInvBillId();
                // Both ids must be non-null and non-zero. For example, purInBillId 0 paired with a
                // real invBillId leaves the entry out.
                if (purInBillId != null && purInBillId.compareTo(Long.valueOf(0)) != 0 && invBillId != null
                        && invBillId.compareTo(Long.valueOf(0)) != 0) {
                    transferBillEntryIds.add(entry.getKey());
                }
            });
        }
        // Called even when no entry qualified and the set is empty.
        TransferBillHelper.changeTransferBillExcutedStatusAndQty(transferBillEntryIds,
                VMISettleExcutedStatusEnum.EXCUTION, null);
        VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
        log.info("结算记录临时保存 结束：" + settleContext);
        log.info("结算记录临时保存 结束：" + settleRecordInfoMap);
    }

}
