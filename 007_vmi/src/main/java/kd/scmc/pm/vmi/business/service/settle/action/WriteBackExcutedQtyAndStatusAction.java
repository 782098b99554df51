/*
 * Writes executed quantities back to ownership-transfer bill entries whose settlement entries
 * carry inventory bill status "C". It walks every record's entries. For each qualifying entry key
 * it builds a map of qty, base qty and aux qty under the excutedqty, excutedbaseqty and
 * excutedauxqty keys. It then hands the key set and the map to TransferBillHelper together with
 * the EXCUTEDSUCCESS status. Context and records come in through the constructor into inherited
 * fields. The step is logged through settleLogInfo.
 */
package kd.scmc.pm.vmi.business.service.settle.action;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
 * 反写物权转移单执行数量 动作
 *
 */
public class WriteBackExcutedQtyAndStatusAction extends AbstractVMISettleAction {

    private static final Log log = LogFactory.getLog(WriteBackExcutedQtyAndStatusAction.class);

    public WriteBackExcutedQtyAndStatusAction(VMISettleContext context,
                                              Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        super();
        this.settleContext = context;
        this.settleRecordInfoMap = settleRecordInfoMap;
    }

    @Override
    public void doAction() {
        log.info("结算记录临时保存 开始：" + settleContext);
        log.info("结算记录临时保存 开始：" + settleRecordInfoMap);
        // 反写物权转移单已执行数量
        VMISettleLogHelper.addStepBegin(settleLogInfo,
                String.format(ResManager.loadKDString("%1$s 反写物权转移单已执行数量", "WriteBackExcutedQtyAndStatusAction_0",
                        "scmc-pm-vmi", (new Object[0])), settleContext.getSettleModelInfo().getVMISettleSrcBillEntity()),
                TimeServiceHelper.now());
        Map<Long, Map<String, BigDecimal>> qtyMap = new HashMap<>(16);
        for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            entryInfos.entrySet().forEach(entry -> {
                VMISettleRecordEntryInfo entryValue = entry.getValue();
                String invBillStatus = entryValue.getInvBillStatus();
                // Entries with any other status, or none, are left out of qtyMap.
                if ("C".equals(invBillStatus)) {
                    Map<String, BigDecimal> rowQtyMap = new HashMap<>(5);
                    rowQtyMap.put("excutedqty", entryValue.getQty());
                    rowQtyMap.put("excutedbaseqty", entryValue.getBaseQty());
                    rowQtyMap.put("excutedauxqty", entryValue.getAuxQty());
                    // The map is keyed by the entry-map key; if two records hold the same key, the
                    // later record's quantities overwrite the earlier ones.
                    qtyMap.put(entry.getKey(), rowQtyMap);
                }
            });
        }
        // The id set and the quantity map are taken from the same map, so every id passed has its
        // three quantities. With no "C" entries, both are empty and the helper is still called.
        TransferBillHelper.changeTransferBillExcutedStatusAndQty(qtyMap.keySet(),
                VMISettleExcutedStatusEnum.EXCUTEDSUCCESS, qtyMap);
        VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
        log.info("结算记录临时保存 结束：" + settleContext);
        log.info("结算记录临时保存 结束：" + settleRecordInfoMap);
    }

}
