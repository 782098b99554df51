/*
 * Settles transfer bills through a message queue, acting as both publisher and consumer.
 * doAsyncSettle loads the given bills and keeps those whose purchasing org is set to real-time
 * settlement. It publishes their ids as one JSON array to the scmc queue
 * kd.scmc.pm.vmiasyncsettle_queue. onMessage later parses that array, reloads the bills with their
 * entries, maps each entry id to its bill id and runs VMISettleService.vmiSettle with the REALTIME
 * type. The org filter runs only on the publishing side, so the consumer settles every id it
 * receives.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * 异步结算 消息队列
 */
public class VMIAsyncSettleByMQ extends VMIAsyncSettle implements MessageConsumer {
    private static final Log log = LogFactory.getLog(VMIAsyncSettleByMQ.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            log.info("VMI异步MQ结算开始。");
            // A blank payload returns early, but the finally block still acknowledges it.
            if (StringUtils.isBlank(message)) {
                return;
            }

            // Parses the JSON array written by doAsyncSettle back into the id list used by the
            // filter below.
            List<Long> billids = (List) SerializationUtils.fromJsonString(message.toString(), List.class);
            if (CommonUtils.isNull(billids)) {
                return;
            }

            QFilter[] qFilter = new QFilter[]{new QFilter("id", "in", billids)};
            // billentry supplies the entry ids to settle, and billno supplies the numbers shown in
            // the failure message.
            DynamicObject[] bills = BusinessDataServiceHelper
                    .load("pm_transferbill", "id,billno,billentry,purorg", qFilter);

            if (bills == null || bills.length < 1) {
                return;
            }

            // 待结算物权转移单分录ID。Key:分录ID，Value：单据ID
            Map<Long, Long> sourceIdMap = new HashMap<>(16);
            // Maps bill id to bill number so failed ids can be reported by number.
            Map<Long, String> sourceIdAndBillNoMap = new HashMap<>(16);
            VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.REALTIME);

            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                Long billId = (Long) bill.getPkValue();
                String billNo = bill.getString("billno");
                sourceIdAndBillNoMap.put(billId, billNo);

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                // Each entry id becomes a key pointing to its bill; if no loaded bill has entries,
                // the method returns below without settling.
                for (DynamicObject entry : entrys) {
                    sourceIdMap.put((Long) entry.getPkValue(), billId);
                }
            }

            if (CommonUtils.isNull(sourceIdMap)) {
                return;
            }

            settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);
            log.info("实时结算开始时间：" + System.currentTimeMillis());
            // 结算
            VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
            log.info("实时结算结束时间：" + System.currentTimeMillis());

            // A null result counts as nothing to report. Failed ids are looked up in the
            // bill-number map, so they are read as bill ids, and an id missing from the map
            // appends "null".
            if (vmiSettleResult != null && !vmiSettleResult.isSuccess()) {
                List<Long> failIds = vmiSettleResult.getFailIds();
                StringBuilder failBillNo = new StringBuilder();
                failIds.forEach(id -> failBillNo.append(sourceIdAndBillNoMap.get(id)).append('，'));
                // Each number is followed by a full-width comma, and the text is cut at the last
                // one, so bills A001 and A002 give "A001，A002".
                this.sendMsgToUser(String.format(ResManager.loadKDString("物权转移单 %s 结算失败。", "VMIAsyncSettleByMQ_0", "scmc-pm-vmi", new Object[0]), failBillNo.substring(0, failBillNo.lastIndexOf("，"))));
            }

        } catch (Exception e) {
            // Any error, from parsing through settlement, is only logged and not rethrown, so the
            // message is still acknowledged.
            log.error("异步结算异常：" + e.getMessage() + Arrays.toString(e.getStackTrace()));
        } finally {
            // The acknowledgement runs on every path, including the early returns and caught
            // errors.
            acker.ack(messageId);
        }
        // Reached only when the try block ends without one of its early returns.
        log.info("VMI异步MQ结算结束。");
    }

    @Override
    public void doAsyncSettle(List<Long> transferBillId) {

        // The publisher is created inside try so that finally can close it on every path,
        // including the early returns.
        MessagePublisher pub = null;
        try {
            pub = MQFactory.get().createSimplePublisher("scmc", "kd.scmc.pm.vmiasyncsettle_queue");
            QFilter[] qFilter = new QFilter[]{new QFilter("id", "in", transferBillId)};
            // Only id and purorg are loaded, because publishing needs no entry data.
            DynamicObject[] bills = BusinessDataServiceHelper
                    .load("pm_transferbill", "id,purorg", qFilter);

            if (bills == null || bills.length < 1) {
                return;
            }
            // 获取实时结算的采购组织id
            Set<Long> realTimeSettlePurOrgId = this.getRealTimeSettlePurOrgId(bills);

            List<Long> needSettleBillId = new ArrayList<>(16);
            // Bills without a purchasing org, or whose org isn't in the real-time set, are left
            // out of the message.
            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                DynamicObject purorg = (DynamicObject) bill.get("purorg");
                if (purorg != null) {
                    Long purorgPkValue = (Long) purorg.getPkValue();
                    if (realTimeSettlePurOrgId.contains(purorgPkValue)) {
                        Long billId = (Long) bill.getPkValue();
                        needSettleBillId.add(billId);
                    }
                }
            }
            log.info("实时结算的ID为：" + needSettleBillId);

            // When no bill qualifies, nothing is published.
            if (CommonUtils.isNull(needSettleBillId)) {
                return;
            }
            String needSettleBillIdJson = SerializationUtils.toJsonString(needSettleBillId);
            // One message carries all qualifying ids, for example [101,102].
            pub.publish(needSettleBillIdJson);

        } catch (Exception e) {
            log.error("异步结算异常：" + e.getMessage() + Arrays.toString(e.getStackTrace()));
            // Unlike onMessage, errors here are rethrown as KDBizException, so the caller of
            // asyncSettle sees them.
            throw new KDBizException(ResManager.loadKDString("异步结算错误。", "VMIAsyncSettleByMQ_1", "scmc-pm-vmi", new Object[0]));
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
    }
}
