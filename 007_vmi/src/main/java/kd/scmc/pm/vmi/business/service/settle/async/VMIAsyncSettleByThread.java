/*
 * Settles transfer bills on a pooled background thread. doAsyncSettle returns as soon as it has
 * handed one task to ThreadPools.executeOnce. That task, VMISettle, loads the bills with their
 * entry ids and keeps only bills whose purchasing org is set to real-time settlement. It maps each
 * entry id to its bill id and runs VMISettleService.vmiSettle with the REALTIME type. Failed bills
 * are reported by number to the current user through sendMsgToUser.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 异步结算 线程池
 */
public class VMIAsyncSettleByThread extends VMIAsyncSettle {
    private static final Log log = LogFactory.getLog(VMIAsyncSettleByThread.class);

    public void doAsyncSettle(final List<Long> transferBillId) {
        // The task keeps a reference to transferBillId and reads it later on the pool thread;
        // nothing here catches errors from the task, so none reach the caller of doAsyncSettle.
        Runnable run = new Runnable() {
            public void run() {
                VMISettle(transferBillId);
            }

        };
        //开启子线程异步执行结算。
        ThreadPools.executeOnce("VMIService.AsyncExecuteVMISettle", run);
    }

    /**
     * 异步线程中调用基于物权转移单的结算-线程池
     *
     * @param ids 物权转移单id
     */
    private void VMISettle(List<Long> ids) {
        QFilter[] qFilter = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObject[] bills = BusinessDataServiceHelper.
                load("pm_transferbill", "id,billno,billentry.id,purorg", qFilter);

        if (bills == null || bills.length < 1) {
            return;
        }

        // 获取实时结算的采购组织id
        Set<Long> realTimeSettlePurOrgId = this.getRealTimeSettlePurOrgId(bills);
        // 待结算物权转移单分录ID。Key:分录ID，Value：单据ID
        Map<Long, Long> sourceIdMap = new HashMap<>(16);
        Map<Long, String> sourceIdAndBillNoMap = new HashMap<>(16);
        VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.REALTIME);

        // Filtering and map building share one pass, and a bill is skipped when it has no
        // purchasing org or its org isn't in the real-time set.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];

            DynamicObject purorg = (DynamicObject) bill.get("purorg");
            if (purorg != null) {
                Long purorgPkValue = (Long) purorg.getPkValue();
                if (realTimeSettlePurOrgId.contains(purorgPkValue)) {
                    Long billId = (Long) bill.getPkValue();
                    String billNo = bill.getString("billno");
                    sourceIdAndBillNoMap.put(billId, billNo);
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        sourceIdMap.put((Long) entry.getPkValue(), billId);
                    }
                }
            }
        }

        // Returns without settling when no qualifying bill has entries.
        if (CommonUtils.isNull(sourceIdMap)) {
            return;
        }

        settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);

        log.info("实时结算开始时间：" + System.currentTimeMillis());
        // 结算
        VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
        log.info("实时结算结束时间：" + System.currentTimeMillis());
        // Failed ids are looked up as bill ids in the number map; a null result counts as success.
        if (vmiSettleResult != null && !vmiSettleResult.isSuccess()) {
            List<Long> failIds = vmiSettleResult.getFailIds();
            StringBuilder failBillNo = new StringBuilder();
            failIds.forEach(id -> failBillNo.append(sourceIdAndBillNoMap.get(id)).append('，'));
            // The full-width commas join the numbers, and the last one is trimmed, so A001 and
            // A002 give "A001，A002".
            this.sendMsgToUser(String.format(ResManager.loadKDString("物权转移单“%s”结算失败。", "VMIAsyncSettleByThread_0", "scmc-pm-vmi", new Object[0]), failBillNo.substring(0, failBillNo.lastIndexOf("，"))));
        }
    }
}
